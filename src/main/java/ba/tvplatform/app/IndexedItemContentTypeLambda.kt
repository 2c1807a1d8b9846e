package ba.tvplatform.app

/**
 * Every channel gets a null content type.
 */
class IndexedItemContentTypeLambda(
    private val items: List<TvChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index fails here
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
