/*
 * Single shared function that returns null as content type for any item.
 */
package ba.tvplatform.app

object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
