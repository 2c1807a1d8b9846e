/*
 * Turns an index into a key by passing it and items[index] to key.
 */
package ba.tvplatform.app

class IndexedItemKeyLambda(
    private val key: (Int, TvChannel) -> Any,
    private val items: List<TvChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
