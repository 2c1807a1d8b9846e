/*
 * Handles selecting a VOD grid entry. A series opens its episode view after saving the current
 * key, search and category so they can be restored; a playable entry starts full-screen playback;
 * anything else is ignored.
 */
package ba.tvplatform.app

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VodSelectAction(
    private val ch: TvChannel,
    private val key: String,
    private val scope: CoroutineScope,
    private val parentSeriesKey: MutableState<String?>,
    private val search: MutableState<String>,
    private val parentSeriesSearch: MutableState<String>,
    private val vodGroup: MutableState<String>,
    private val parentSeriesGroup: MutableState<String>,
    private val show: MutableState<TvChannel?>,
    private val restoreVod: MutableState<String?>,
    private val episodeGrid: LazyGridState,
    private val playingVodKey: MutableState<String>,
    private val selected: MutableState<TvChannel?>,
    private val vodControls: MutableState<Boolean>,
    private val full: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (ch.seriesId != null) {
            // These saves must come before search is cleared below, or the stored search would
            // always be empty.
            parentSeriesKey.value = key
            parentSeriesSearch.value = search.value
            parentSeriesGroup.value = vodGroup.value
            show.value = ch
            search.value = ""
            restoreVod.value = null
            // scrollToItem suspends, so it runs in a coroutine; it resets the episode grid to the
            // top for the newly opened series.
            scope.launch { episodeGrid.scrollToItem(0) }
        } else if (ch.url.isNotBlank()) {
            playingVodKey.value = key
            selected.value = ch
            // Playback controls start hidden when full-screen playback begins.
            vodControls.value = false
            full.value = true
        }
    }
}
