/*
 * Returns the content type that contentType gives for the item at index.
 */
package ba.tvplatform.app

private fun <T> GuideItemContentTypeLookup(items: List<T>, contentType: (T) -> Any?, index: Int) = contentType(items[index])
