/*
 * Turns a list index into the content type computed for the channel at that index.
 */
package ba.tvplatform.app

class CatalogChannelItemsDefault3(
  private val contentType: Function1<TvChannel, Any?>,
  private val items: List<TvChannel>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) : Any? {
    val item : TvChannel = items[index]
    return contentType(item)
  }
}
