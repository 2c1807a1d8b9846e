/*
 * Builds one row of the channel list from the channel at the given index: a logo, a tile with the
 * channel's number and name, and a star tile that toggles its favourite status. The channel tile
 * carries a ChooseChannelAction that receives every shared state the row holds. Two focus
 * requesters are attached: firstChannelFocus to the first row and channelFocus to the selected
 * channel's row, so either can be given focus through its requester.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.util.IdentityHashMap
import org.json.JSONObject

// Channel list row: logo, numbered channel tile and a favourite toggle.
class TvHomeIndexedItemContent(
    private val items: List<TvChannel>,
    private val firstChannelFocus: FocusRequester,
    private val channelFocus: FocusRequester,
    private val prefs: SharedPreferences,
    private val numbers: IdentityHashMap<TvChannel, Int>,
    private val activeScope: List<TvChannel>,
    private val selected: MutableState<TvChannel?>,
    private val lastLive: MutableState<TvChannel?>,
    private val visits: MutableState<JSONObject>,
    private val recent: MutableState<List<String>>,
    private val group: MutableState<String>,
    private val playbackMessage: MutableState<String?>,
    private val retry: MutableState<Int>,
    private val armedUrl: MutableState<String?>,
    private val channels: MutableState<List<TvChannel>>,
    private val favorites: MutableState<Set<String>>,
    private val sort: MutableState<String>,
    private val fullScope: MutableState<List<TvChannel>>,
    private val full: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Rows are at least 36 dp tall, and all three children are centred vertically.
        Row(Modifier.heightIn(min = 36.dp), verticalAlignment = Alignment.CenterVertically) {
            Logo(channel)
            // The number comes from numberFor, using the numbers map and the active scope. A
            // trailing ◷ marks channels whose archiveDays is above zero, giving labels like "3.
            // Name ◷". Row 0 gets firstChannelFocus and the selected row gets channelFocus; a
            // selected first row carries both.
            Tile("${numberFor(numbers, activeScope, channel)}. ${channel.name}${if (channel.archiveDays > 0) " ◷" else ""}", selected.value == channel, Modifier.weight(1f).then(if (index == 0) Modifier.focusRequester(firstChannelFocus) else Modifier).then(if (selected.value == channel) Modifier.focusRequester(channelFocus) else Modifier), ChooseChannelAction(channel, prefs, lastLive, visits, recent, group, playbackMessage, selected, retry, armedUrl, channels, favorites, sort, fullScope, full))
            // The star is filled when favorites holds the channel's channelKey, because the set
            // stores keys rather than channel objects.
            Tile(if (favorites.value.contains(channelKey(channel))) "★" else "☆", onClick = FavoriteToggleAction(channel, prefs, favorites))
        }
    }
}
