/*
 * Turns a list index into the key computed for the catalog item stored there.
 */
package ba.tvplatform.app

class CatalogSectionItemsDefault2(
  private val key: Function1<CatalogItem, Any?>,
  private val items: List<CatalogItem>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) : Any? {
    val item : CatalogItem = items[index]
    return key(item)
  }
}
