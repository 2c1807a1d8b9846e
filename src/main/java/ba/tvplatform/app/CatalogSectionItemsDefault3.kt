/*
 * Turns a list index into the content type computed for the catalog item at that index.
 */
package ba.tvplatform.app

class CatalogSectionItemsDefault3(
  private val contentType: Function1<CatalogItem, Any?>,
  private val items: List<CatalogItem>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) : Any? {
    val item : CatalogItem = items[index]
    return contentType(item)
  }
}
