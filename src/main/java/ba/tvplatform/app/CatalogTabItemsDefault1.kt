/*
 * Supplies a function that ignores its argument and always returns null.
 */
package ba.tvplatform.app

object CatalogTabItemsDefault1 : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
