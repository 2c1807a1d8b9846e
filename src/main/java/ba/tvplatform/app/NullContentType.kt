/*
 * A content-type function that returns null for every item, whatever it holds.
 */
package ba.tvplatform.app

private object NullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
