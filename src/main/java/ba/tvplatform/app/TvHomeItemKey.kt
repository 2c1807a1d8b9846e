/*
 * Resolves an index to its channel, then applies the key function.
 */
package ba.tvplatform.app

class TvHomeItemKey(
    private val key: ((item: TvChannel) -> Any),
    private val items: List<TvChannel>,
) : ((Int) -> Any) {
    override fun invoke(index: Int) = key(items[index])
}
