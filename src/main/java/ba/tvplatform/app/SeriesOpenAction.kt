/*
 * A click handler that rewrites shared Compose state for one show and watch entry. The show's
 * group goes to both parentSeriesGroup and vodGroup, and both search fields are emptied.
 */
package ba.tvplatform.app

import androidx.compose.runtime.MutableState

// Switches to the series tab and opens the saved show with the entry's episode pending.
internal class SeriesOpenAction(
    private val savedShow: TvChannel,
    private val entry: WatchEntry,
    private val tab: MutableState<String>,
    private val parentSeriesKey: MutableState<String?>,
    private val parentSeriesGroup: MutableState<String?>,
    private val parentSeriesSearch: MutableState<String>,
    private val vodGroup: MutableState<String?>,
    private val pendingEpisode: MutableState<String?>,
    private val show: MutableState<TvChannel?>,
    private val search: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tab.value = "SERIJE"
        parentSeriesKey.value = vodKey(savedShow)
        parentSeriesGroup.value = savedShow.group
        parentSeriesSearch.value = ""
        vodGroup.value = savedShow.group
        // Holds the entry's key, not the entry, as the episode still to open.
        pendingEpisode.value = entry.key
        show.value = savedShow
        search.value = ""
    }
}
