/*
 * Bundles a channel with the playback, list and preference state into a no-argument callback, so a
 * UI element can start that channel without capturing these values itself.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ChooseChannelAction(
    private val ch: TvChannel,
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
        // Always forwards, with no check on the URL or series id; the channel goes last, after
        // prefs and the thirteen state holders.
        chooseChannel(prefs, lastLive, visits, recent, group, playbackMessage, selected, retry, armedUrl, channels, favorites, sort, fullScope, full, ch)
    }
}
