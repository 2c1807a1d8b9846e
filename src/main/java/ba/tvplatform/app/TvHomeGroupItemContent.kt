/*
 * Renders one entry of the group list as a tile that is highlighted when it is the current group.
 * The tile's label is built from a count that depends on the kind of group. The tile gets a
 * GroupSelectAction built from the shared preference and selection states.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Group list entry: the group name followed by the number of channels in it.
class TvHomeGroupItemContent(
    private val items: List<String>,
    private val recentChannels: List<TvChannel>,
    private val favChannels: List<TvChannel>,
    private val groupsCount: Map<String, Int>,
    private val prefs: SharedPreferences,
    private val channels: MutableState<List<TvChannel>>,
    private val group: MutableState<String>,
    private val armedUrl: MutableState<String?>,
    private val focusFirst: MutableState<Boolean>,
    private val selected: MutableState<TvChannel?>,
    private val favorites: MutableState<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // The three special names use their own lists: "Sve" counts the full channel list,
        // "Omiljeni" the favourites and "Nedavno" the recent channels. Any other group reads
        // groupsCount and shows 0 when it has no entry.
        val n = when (g) {
            "Sve" -> channels.value.size
            "Omiljeni" -> favChannels.size
            "Nedavno" -> recentChannels.size
            else -> groupsCount[g] ?: 0
        }
        // For example, g = "Sport" with groupsCount["Sport"] = 12 shows "Sport  ·  12".
        Tile("$g  ·  $n", group.value == g, Modifier.fillMaxWidth(), GroupSelectAction(g, prefs, group, armedUrl, focusFirst, selected, favorites))
    }
}
