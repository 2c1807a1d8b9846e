/*
 * Turns a list index into the key computed for the channel stored there.
 */
package ba.tvplatform.app

class CatalogChannelItemsDefault2(
  private val key: Function1<TvChannel, Any?>,
  private val items: List<TvChannel>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) : Any? {
    val item : TvChannel = items[index]
    return key(item)
  }
}
