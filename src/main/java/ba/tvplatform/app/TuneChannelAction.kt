package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Prebacuje na kanal ch unutar aktivnog opsega.
// Click action of a channel card: tunes to `ch` within `activeScope`,
// using the live-player state it carries.
internal class TuneChannelAction(
    private val ch: TvChannel,
    private val activeScope: List<TvChannel>,
    private val prefs: SharedPreferences,
    private val archiveFromBrowser: MutableState<Boolean>,
    private val side: MutableState<String>,
    private val archiveUrl: MutableState<String?>,
    private val archiveEntry: MutableState<GuideEntry?>,
    private val visits: MutableState<JSONObject>,
    private val recent: MutableState<List<String>>,
    private val tab: MutableState<String>,
    private val group: MutableState<String>,
    private val search: MutableState<String>,
    private val selected: MutableState<TvChannel?>,
    private val lastLive: MutableState<TvChannel?>,
    private val armedUrl: MutableState<String?>,
    private val fullScope: MutableState<List<TvChannel>>,
    private val full: MutableState<Boolean>,
    private val channels: MutableState<List<TvChannel>>,
    private val favorites: MutableState<Set<String>>,
    private val sort: MutableState<String>,
    private val retry: MutableState<Int>,
    private val banner: MutableState<Int>,
    private val info: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Implementing () -> Unit lets an instance be passed wherever a click handler is expected.
     * Each call reads the states' values at that moment.
     * Holds only the channel and the state references. Each call tunes again with their current
     * values.
     */
    override operator fun invoke() {
                        // All arguments are positional. Several share a type (side, tab, group,
                        // search and sort are all MutableState<String>), so a swapped pair would
                        // still compile.
                        tuneChannel(ch,
                            activeScope, prefs, archiveFromBrowser, side,
                            archiveUrl, archiveEntry, visits, recent, tab, group, search,
                            selected, lastLive, armedUrl, fullScope, full, channels,
                            favorites, sort, retry, banner, info,
                        )
    }
}
