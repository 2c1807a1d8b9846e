package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * One tile per guide entry, labelled by label(). Its click action is built by GuideEntryAction
 * from the entry, scope, prefs and every shared state holder.
 */
@Composable
private fun GuideEntryItem(
    items: List<GuideEntry>, index: Int, activeScope: List<String?>?, prefs: SharedPreferences?, archiveChannelDelegate: MutableState<TvChannel?>, effectiveDelegate: MutableState<List<TvChannel>>, browserStatusDelegate: MutableState<String?>, archiveFromBrowserDelegate: MutableState<Boolean>, sideDelegate: MutableState<Int>, archiveUrlDelegate: MutableState<String?>, archiveEntryDelegate: MutableState<GuideEntry?>, visitsDelegate: MutableState<List<String>>, recentDelegate: MutableState<List<TvChannel>>, tabDelegate: MutableState<TvTab?>, groupDelegate: MutableState<String?>, searchDelegate: MutableState<String>, selectedDelegate: MutableState<TvChannel?>, lastLiveDelegate: MutableState<TvChannel?>, armedUrlDelegate: MutableState<String?>, fullScopeDelegate: MutableState<List<TvChannel>>, fullDelegate: MutableState<Boolean>, channelsDelegate: MutableState<List<TvChannel>>, favoritesDelegate: MutableState<List<Int>>, sortDelegate: MutableState<Int>, retryDelegate: MutableState<Int>, bannerDelegate: MutableState<TvChannel?>, infoDelegate: MutableState<TvChannel?>, archiveAltDelegate: MutableState<String?>
) = items[index].let {
    Tile(
        it.label(),
        modifier = Modifier.fillMaxWidth(),
        action = remember(it, activeScope, prefs) {
            GuideEntryAction(
                it, archiveChannelDelegate, effectiveDelegate, browserStatusDelegate, activeScope, prefs, archiveFromBrowserDelegate, sideDelegate, archiveUrlDelegate, archiveEntryDelegate, visitsDelegate, recentDelegate, tabDelegate, groupDelegate, searchDelegate, selectedDelegate, lastLiveDelegate, armedUrlDelegate, fullScopeDelegate, fullDelegate, channelsDelegate, favoritesDelegate, sortDelegate, retryDelegate, bannerDelegate, infoDelegate, archiveAltDelegate
            )
        }
    )
}
