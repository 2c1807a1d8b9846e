package ba.tvplatform.app

// Maps an item index to the content type of the item at that index.
class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The lambda receives the item itself. An index outside the list throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
