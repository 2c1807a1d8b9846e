/*
 * Turns a per-channel content type function into a lookup by list index.
 */
package ba.tvplatform.app

class TvHomeItemContentType(
    private val contentType: ((item: TvChannel) -> Any?),
    private val items: List<TvChannel>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int) = contentType(items[index])
}
