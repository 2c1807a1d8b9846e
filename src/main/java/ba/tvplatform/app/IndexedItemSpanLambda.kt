/*
 * Adapts a span function of index and channel into one taking only scope and index, where the
 * channel is items[index].
 */
package ba.tvplatform.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class IndexedItemSpanLambda(
    private val span: LazyGridItemSpanScope.(Int, TvChannel) -> GridItemSpan,
    private val items: List<TvChannel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
