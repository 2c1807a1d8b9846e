/*
 * Draws one group name from groups as a Tile, selected when it equals the current VOD group, and
 * unlike the wide tile it passes no width modifier. A click, in a launched coroutine, sets that
 * group, clears the restore key and scrolls the grid to the top.
 */
package ba.tvplatform.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VodGroupTileItem(
    private val groups: List<String>,
    private val coroutineScope: CoroutineScope,
    private val grid: LazyGridState,
    private val vodGroupState: MutableState<String>,
    private val restoreVodState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = groups[index]
        Tile(
            text = group,
            selected = vodGroupState.value == group,
            onClick = {
                coroutineScope.launch {
                    vodGroupState.value = group
                    restoreVodState.value = null
                    // This call suspends, so it runs after both state writes.
                    grid.scrollToItem(0)
                }
            },
        )
    }
}
