/*
 * Single shared function returning null for every item, whatever its value.
 */
package ba.tvplatform.app

object TvNullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
