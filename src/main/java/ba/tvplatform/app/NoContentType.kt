package ba.tvplatform.app

// Default content type of `items`: none for every item.
object NoContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so no item is told apart by content type.
     */
    override fun invoke(item: Any?): Any? = null
}
