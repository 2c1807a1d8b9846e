/*
 * A stateless function object that returns null for any item given.
 */
package ba.tvplatform.app

object TvHomeNullKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?) = null
}
