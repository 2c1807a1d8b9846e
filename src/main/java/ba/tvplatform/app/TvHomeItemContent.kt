/*
 * Draws the home screen's top row as one lazy-list item: three equal section tiles, then a
 * narrower column of shortcut tiles. Each click only writes the shared states held by the class,
 * and lastLive is the only one it reads.
 */
package ba.tvplatform.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class TvHomeItemContent(
    private val tab: MutableState<String>,
    private val lastLive: MutableState<TvChannel?>,
    private val selected: MutableState<TvChannel?>,
    private val restoreFocus: MutableState<Boolean>,
    private val armedUrl: MutableState<String?>,
    private val search: MutableState<String>,
    private val vodGroup: MutableState<String>,
    private val archiveChannel: MutableState<TvChannel?>,
    private val group: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
            // Početni red: glavne kartice sekcija i kolona s prečicama.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Only the live tab copies lastLive into selected and sets restoreFocus. Every
                // section tile clears armedUrl and search and resets vodGroup to "Sve", so tapping
                // "FILMOVI" leaves selected unchanged.
                listOf("TV UŽIVO", "FILMOVI", "SERIJE").forEach { t -> Box(Modifier.weight(1f)) { HomeTile(t) { tab.value = t; if (t == "TV UŽIVO") { selected.value = lastLive.value; restoreFocus.value = true }; armedUrl.value = null; search.value = ""; vodGroup.value = "Sve" } } }
                // Weights 1+1+1+0.9 give this column 0.9/3.9, about 23% of the row.
                Column(Modifier.weight(0.9f)) {
                    Tile("◷ Arhiva", modifier = Modifier.fillMaxWidth()) { tab.value = "ARHIVA"; archiveChannel.value = null; search.value = ""; armedUrl.value = null }
                    // Favorites and recent open the live tab with a group filter ("Omiljeni",
                    // "Nedavno") instead of a tab of their own.
                    Tile("★ Favoriti", modifier = Modifier.fillMaxWidth()) { tab.value = "TV UŽIVO"; group.value = "Omiljeni"; search.value = ""; armedUrl.value = null }
                    Tile("Nedavno", modifier = Modifier.fillMaxWidth()) { tab.value = "TV UŽIVO"; group.value = "Nedavno"; search.value = ""; armedUrl.value = null }
                    // Unlike the other shortcuts, EPG keeps search and armedUrl and selects the
                    // last live channel.
                    Tile("EPG", modifier = Modifier.fillMaxWidth()) { tab.value = "EPG"; selected.value = lastLive.value }
                }
            }
    }
}
