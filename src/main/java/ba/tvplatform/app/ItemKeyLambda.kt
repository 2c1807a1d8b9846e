/*
 * Gives the key of items[index] by passing that string to key.
 */
package ba.tvplatform.app

class ItemKeyLambda(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
