/*
 * Renders one guide entry, picked by index, as a full-width tile labelled with the entry's
 * label(). Tapping it runs an ArchiveTuneAction built from that entry, the active channel scope,
 * the preferences and all the passed state holders, which it may read or write.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
internal fun GuideEntryItem(
    items: List<GuideEntry>, index: Int, activeScope: List<TvChannel>, prefs: SharedPreferences, archiveChannelDelegate: MutableState<TvChannel?>, effectiveDelegate: MutableState<JSONObject>, browserStatusDelegate: MutableState<String>, archiveFromBrowserDelegate: MutableState<Boolean>, sideDelegate: MutableState<String>, archiveUrlDelegate: MutableState<String?>, archiveEntryDelegate: MutableState<GuideEntry?>, visitsDelegate: MutableState<JSONObject>, recentDelegate: MutableState<List<String>>, tabDelegate: MutableState<String>, groupDelegate: MutableState<String>, searchDelegate: MutableState<String>, selectedDelegate: MutableState<TvChannel?>, lastLiveDelegate: MutableState<TvChannel?>, armedUrlDelegate: MutableState<String?>, fullScopeDelegate: MutableState<List<TvChannel>>, fullDelegate: MutableState<Boolean>, channelsDelegate: MutableState<List<TvChannel>>, favoritesDelegate: MutableState<Set<String>>, sortDelegate: MutableState<String>, retryDelegate: MutableState<Int>, bannerDelegate: MutableState<Int>, infoDelegate: MutableState<Boolean>, archiveAltDelegate: MutableState<Boolean>
) = items[index].let {
    // items[index] throws IndexOutOfBoundsException when index is outside 0 until items.size, so
    // callers must pass a valid position.
    Tile(
        it.label(),
        modifier = Modifier.fillMaxWidth(),
        onClick = remember(it, activeScope, prefs) {
            ArchiveTuneAction(
                it, archiveChannelDelegate, effectiveDelegate, browserStatusDelegate, activeScope, prefs, archiveFromBrowserDelegate, sideDelegate, archiveUrlDelegate, archiveEntryDelegate, visitsDelegate, recentDelegate, tabDelegate, groupDelegate, searchDelegate, selectedDelegate, lastLiveDelegate, armedUrlDelegate, fullScopeDelegate, fullDelegate, channelsDelegate, favoritesDelegate, sortDelegate, retryDelegate, bannerDelegate, infoDelegate, archiveAltDelegate
            )
        }::invoke
    )
}
