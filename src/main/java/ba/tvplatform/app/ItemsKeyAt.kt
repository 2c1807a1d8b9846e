/*
 * Gives key of the entry at index i; i must be in range.
 */
package ba.tvplatform.app

private class ItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<WatchEntry>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
