/*
 * Turns a list index into the content type computed for the string at that index.
 */
package ba.tvplatform.app

class CatalogTabItemsDefault3(
  private val contentType: Function1<String, Any?>,
  private val items: List<String>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) : Any? {
    val item : String = items[index]
    return contentType(item)
  }
}
