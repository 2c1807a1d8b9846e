/*
 * Handles activating a catalog entry. Series open their detail view, playable entries go through
 * the shared chooseChannel routine with all the state it needs, and entries with neither a series
 * id nor a URL do nothing.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CatalogPlayAction(
    private val ch: TvChannel,
    private val show: MutableState<TvChannel?>,
    private val search: MutableState<String>,
    private val prefs: SharedPreferences,
    private val lastLive: MutableState<TvChannel?>,
    private val visits: MutableState<JSONObject>,
    private val recent: MutableState<List<String>>,
    private val group: MutableState<String>,
    private val playbackMessage: MutableState<String?>,
    private val selected: MutableState<TvChannel?>,
    private val retry: MutableState<Int>,
    private val armedUrl: MutableState<String?>,
    private val channels: MutableState<List<TvChannel>>,
    private val favorites: MutableState<Set<String>>,
    private val sort: MutableState<String>,
    private val fullScope: MutableState<List<TvChannel>>,
    private val full: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A series id wins over a URL, so an entry that carries both opens as a series instead of
        // playing.
        if (ch.seriesId != null) {
            show.value = ch
            search.value = ""
        } else if (ch.url.isNotBlank()) {
            // Reached only when the URL has non-whitespace text; the channel is passed last, after
            // prefs and the state holders.
            chooseChannel(prefs, lastLive, visits, recent, group, playbackMessage, selected, retry, armedUrl, channels, favorites, sort, fullScope, full, ch)
        }
    }
}
