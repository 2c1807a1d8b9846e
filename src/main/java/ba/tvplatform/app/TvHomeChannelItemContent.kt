/*
 * Draws the list item at a given index of items as a 128 dp wide column: the channel's logo on
 * top, then a tile with the channel's name. The class is itself a composable of (LazyItemScope,
 * Int), so it can be passed wherever item content of that shape is expected. Apart from items,
 * every value it holds is only passed on to the TuneChannelAction built for the tile.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The lazy list passes each item's position as index, so items must be the same list the item
 * count came from; an index outside items makes items[index] throw.
 */
internal class TvHomeChannelItemContent(
    private val items: List<TvChannel>,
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
    private val info: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val ch = items[index]
        Column(Modifier.width(128.dp)) {
            // The logo takes the column's full 128 dp width and a fixed 38 dp height, so every
            // tile keeps the same size whatever the image.
            Logo(ch, Modifier.fillMaxWidth().height(38.dp))
            // Only activeScope, prefs and ch are compared. The MutableState holders are the same
            // instances for this object's lifetime, so they never force a rebuild.
            // The click action is rebuilt only when its captured inputs change
            val action = remember(activeScope, prefs, ch) {
                // The arguments are positional and several share a type (side, tab, group, search
                // and sort are all MutableState<String>; retry and banner are MutableState<Int>),
                // so swapping two of them still compiles; keep the order of the TuneChannelAction
                // constructor.
                TuneChannelAction(ch, activeScope, prefs, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info)
            }
            Tile(ch.name, false, Modifier.fillMaxWidth(), action)
        }
    }
}
