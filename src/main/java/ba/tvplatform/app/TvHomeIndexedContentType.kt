package ba.tvplatform.app

// Every channel row shares the same (null) content type; the lookup only checks the index.
class TvHomeIndexedContentType(
    private val items: List<TvChannel>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside the list.
        items[index]
        return null
    }
}
