/*
 * Wraps one category choice as a no-argument callback; invoking it passes the fixed group, scope,
 * VOD state and grid to pickCategory.
 */
package ba.tvplatform.app

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CategoryPickA(
    private val group: String,
    private val scope: CoroutineScope,
    private val vodGroup: MutableState<String>,
    private val restoreVod: MutableState<String?>,
    private val currentGrid: LazyGridState
) : () -> Unit {
    override fun invoke() {
        pickCategory(scope, vodGroup, restoreVod, currentGrid, group)
    }
}
