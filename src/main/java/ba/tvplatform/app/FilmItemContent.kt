/*
 * Renders film row i of a lazy list as a 128 by 72 dp MediaCard with no subtitle. The title is a
 * play mark plus the entry title, and a click runs a remembered FilmPlayAction for the looked-up
 * film.
 */
package ba.tvplatform.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class FilmItemContent(
    private val items: List<WatchEntry>,
    private val filmByKey: Map<String, TvChannel>,
    private val tab: MutableState<String>,
    private val show: MutableState<TvChannel?>,
    private val search: MutableState<String>,
    private val vodGroup: MutableState<String?>,
    private val playingVodKey: MutableState<String?>,
    private val selected: MutableState<TvChannel?>,
    private val vodControls: MutableState<Boolean>,
    private val full: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        // getValue throws NoSuchElementException when an entry's key has no film in filmByKey, so
        // every entry must be mapped.
        val value = filmByKey.getValue(entry.key)
        var _width = Modifier.width(128.dp)
        var _height = 72.dp
        var _title = "▶ " + entry.title
        val _sub = null
        // Keyed on the film alone, so the action is rebuilt only when the looked-up film changes.
        val onClick = remember(value) { FilmPlayAction(
          value, tab, show, search, vodGroup, playingVodKey, selected, vodControls, full) }
        MediaCard(value, _width, _height, _title, _sub, onClick)
    }
}
