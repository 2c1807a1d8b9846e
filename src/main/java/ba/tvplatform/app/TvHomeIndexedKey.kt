/*
 * Adapts a key function of index and channel into an index-only lookup.
 */
package ba.tvplatform.app

class TvHomeIndexedKey(
    private val key: ((index: Int, item: TvChannel) -> Any),
    private val items: List<TvChannel>,
) : ((Int) -> Any) {
    override fun invoke(index: Int) = key(index, items[index])
}
