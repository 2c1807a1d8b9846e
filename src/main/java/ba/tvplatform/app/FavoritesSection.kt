/*
 * Renders a heading and a horizontal row of favorite channel tiles, each showing a logo above a
 * tile labelled with the channel name. All player and navigation state comes from the caller as
 * MutableState values. When a tile is clicked, that state is passed unchanged to tuneChannel, so
 * this composable keeps no state of its own.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

@Composable
internal fun FavoritesSection(
    favChannels: List<TvChannel>,
    activeScope: List<TvChannel>,
    prefs: SharedPreferences,
    archiveFromBrowserState: MutableState<Boolean>,
    sideState: MutableState<String>,
    archiveUrlState: MutableState<String?>,
    archiveEntryState: MutableState<GuideEntry?>,
    visitsState: MutableState<JSONObject>,
    recentState: MutableState<List<String>>,
    tabState: MutableState<String>,
    groupState: MutableState<String>,
    searchState: MutableState<String>,
    selectedState: MutableState<TvChannel?>,
    lastLiveState: MutableState<TvChannel?>,
    armedUrlState: MutableState<String?>,
    fullScopeState: MutableState<List<TvChannel>>,
    fullState: MutableState<Boolean>,
    channelsState: MutableState<List<TvChannel>>,
    favoritesState: MutableState<Set<String>>,
    sortState: MutableState<String>,
    retryState: MutableState<Int>,
    bannershowBanner: MutableState<Int>,
    infoState: MutableState<Boolean>
) {
    Text("Omiljeni kanali", color = blue, fontWeight = FontWeight.Bold)
    // The hint appears only when the list is empty; the row below is still composed, just with no
    // items.
    if (favChannels.isEmpty()) Text("Dodajte kanale u favorite zvjezdicom.", color=TextMuted, fontSize=12.sp)
    LazyRow {
        // Only the first 15 favorites in the given order get tiles; with 20 favorites, the last 5
        // are not shown in this row.
        items(favChannels.take(15)) { ch ->
            Column(Modifier.width(112.dp).padding(4.dp)) {
                Logo(ch, Modifier.fillMaxWidth().height(42.dp))
                Tile(ch.name) {
                    // Clicking a tile tunes to that channel and passes activeScope along, which
                    // tuneChannel stores in fullScopeState for live channels.
                    tuneChannel(ch, activeScope, prefs, archiveFromBrowserState, sideState, archiveUrlState, archiveEntryState, visitsState, recentState, tabState, groupState, searchState, selectedState, lastLiveState, armedUrlState, fullScopeState, fullState, channelsState, favoritesState, sortState, retryState, bannershowBanner, infoState)
                }
            }
        }
    }
}
