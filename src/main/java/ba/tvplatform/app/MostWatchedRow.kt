/*
 * Shows a heading and a horizontally scrolling row of the mostWatched channels, each drawn as a
 * logo above a tile. The class holds the shared screen state, preferences and the active channel
 * scope only so it can pass them on. For each channel it builds a TuneChannelAction and uses it as
 * that tile's click handler. The row reads and writes no state itself.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Every argument after mostWatched goes unchanged to TuneChannelAction, in the same order. That
 * order must match the action's constructor, because several arguments share a MutableState type
 * and a swap would still compile.
 */
internal class MostWatchedRow(
    private val mostWatched: List<TvChannel>,
    private val activeScope: List<TvChannel>,
    private val prefs: SharedPreferences,
    private val archiveFromBrowserDelegate: MutableState<Boolean>,
    private val sideDelegate: MutableState<String>,
    private val archiveUrlDelegate: MutableState<String?>,
    private val archiveEntryDelegate: MutableState<GuideEntry?>,
    private val visitsDelegate: MutableState<JSONObject>,
    private val recentDelegate: MutableState<List<String>>,
    private val tabDelegate: MutableState<String>,
    private val groupDelegate: MutableState<String>,
    private val searchDelegate: MutableState<String>,
    private val selectedDelegate: MutableState<TvChannel?>,
    private val lastLiveDelegate: MutableState<TvChannel?>,
    private val armedUrlDelegate: MutableState<String?>,
    private val fullScopeDelegate: MutableState<List<TvChannel>>,
    private val fullDelegate: MutableState<Boolean>,
    private val channelsDelegate: MutableState<List<TvChannel>>,
    private val favoritesDelegate: MutableState<Set<String>>,
    private val sortDelegate: MutableState<String>,
    private val retryDelegate: MutableState<Int>,
    private val bannerDelegate: MutableState<Int>,
    private val infoDelegate: MutableState<Boolean>,
) {
    /**
     * Called like a function from inside a lazy list item. It emits the heading, a hint when the
     * history is empty, and the channel row.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
            Text("Najgledaniji kanali", color = blue, fontWeight = FontWeight.Bold)
            // When the list is empty, the hint is shown and the LazyRow below is still emitted,
            // but with no items.
            if (mostWatched.isEmpty()) Text("Povijest gledanja još je prazna.", color = TextMuted, fontSize = 12.sp)
            LazyRow {
                items(mostWatched) { ch ->
                    Column(
                        Modifier
                            .width(112.dp)
                            .padding(4.dp),
                    ) {
                        Logo(ch, Modifier.fillMaxWidth().height(42.dp))
                        // A new TuneChannelAction is built for each channel on every composition.
                        // It binds that channel together with activeScope and all of the shared
                        // state.
                        Tile(ch.name, onClick = TuneChannelAction(ch, activeScope, prefs, archiveFromBrowserDelegate, sideDelegate, archiveUrlDelegate,
                            archiveEntryDelegate, visitsDelegate, recentDelegate, tabDelegate, groupDelegate, searchDelegate,
                            selectedDelegate, lastLiveDelegate, armedUrlDelegate, fullScopeDelegate, fullDelegate, channelsDelegate,
                            favoritesDelegate, sortDelegate, retryDelegate, bannerDelegate, infoDelegate))
                    }
                }
            }
    }
}
