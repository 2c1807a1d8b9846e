package ba.tvplatform.app

// Maps an item index to the key of the item at that index.
class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * index must be in 0 until items.size, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
