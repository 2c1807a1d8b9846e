/*
 * Scrolls the side list to the selected row, clamping the index into range; with five rows, index
 * 7 becomes 4.
 */
package ba.tvplatform.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToSideIndex(
    rows: List<String>,
    scroll: LazyListState,
    sideIndex: MutableState<Int>,
) {
    if (rows.isNotEmpty()) {
        scroll.scrollToItem(sideIndex.value.coerceIn(0, rows.lastIndex))
    }
}
