package ba.tvplatform.app

/** Content type used for every VOD row item: always null. */
object VodNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so all VOD items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
