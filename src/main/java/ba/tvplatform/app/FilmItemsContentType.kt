/*
 * Returns contentType of items[i]; i must lie within items' bounds.
 */
package ba.tvplatform.app

private class FilmItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<WatchEntry>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
