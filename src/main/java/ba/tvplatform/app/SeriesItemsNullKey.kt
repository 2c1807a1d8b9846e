/*
 * A function that ignores its argument and always returns null.
 */
package ba.tvplatform.app

private object SeriesItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
