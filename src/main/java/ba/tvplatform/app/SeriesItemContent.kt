/*
 * Renders series row i of a lazy list as a 150 by 72 dp MediaCard. The title is a play mark plus
 * the show name, the subtitle is the entry title, and a remembered SeriesOpenAction is the click
 * handler.
 */
package ba.tvplatform.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SeriesItemContent(
    private val items: List<WatchEntry>,
    private val showById: Map<String, TvChannel>,
    private val tab: MutableState<String>,
    private val parentSeriesKey: MutableState<String?>,
    private val parentSeriesGroup: MutableState<String?>,
    private val parentSeriesSearch: MutableState<String>,
    private val vodGroup: MutableState<String?>,
    private val pendingEpisode: MutableState<String?>,
    private val show: MutableState<TvChannel?>,
    private val search: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        // Entries are looked up by their show id, not their own key, and a missing id makes
        // getValue throw.
        val value = showById.getValue(entry.show)
        var _width = Modifier.width(150.dp)
        var _height = 72.dp
        var _title = "▶ " + value.name
        val _sub = entry.title
        // Keyed on both show and entry, since the action also stores the entry's episode key.
        val onClick = remember(value, entry) { SeriesOpenAction(
          value, entry, tab, parentSeriesKey, parentSeriesGroup, parentSeriesSearch,
          vodGroup, pendingEpisode, show, search) }
        MediaCard(value, _width, _height, _title, _sub, onClick)
    }
}
