/*
 * Looks up items[index] and returns whatever contentType gives for that string.
 */
package ba.tvplatform.app

class TvItemContentTypeLambda(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
