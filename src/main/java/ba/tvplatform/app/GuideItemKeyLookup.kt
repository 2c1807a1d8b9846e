/*
 * Returns the key that the key function gives for the item at index.
 */
package ba.tvplatform.app

private fun <T> GuideItemKeyLookup(items: List<T>, key: (T) -> Any, index: Int) = key(items[index])
