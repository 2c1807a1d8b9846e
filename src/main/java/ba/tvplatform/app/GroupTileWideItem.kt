/*
 * Draws one group name from groups as a full-width Tile, selected when it equals the current VOD
 * group. A click, in a launched coroutine, sets that group, clears the restore key and scrolls the
 * grid to its first item.
 */
package ba.tvplatform.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GroupTileWideItem(
    private val groups: List<String>,
    private val coroutineScope: CoroutineScope,
    private val grid: LazyGridState,
    private val vodGroupState: MutableState<String>,
    private val restoreVodState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside groups throws here.
        val group = groups[index]
        Tile(
            text = group,
            selected = vodGroupState.value == group,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                coroutineScope.launch {
                    vodGroupState.value = group
                    restoreVodState.value = null
                    // This call suspends, so it runs last, after both state writes.
                    grid.scrollToItem(0)
                }
            },
        )
    }
}
