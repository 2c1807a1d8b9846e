/*
 * Turns a list index into the key computed for the string stored there.
 */
package ba.tvplatform.app

class CatalogTabItemsDefault2(
  private val key: Function1<String, Any?>,
  private val items: List<String>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) : Any? {
    val item : String = items[index]
    return key(item)
  }
}
