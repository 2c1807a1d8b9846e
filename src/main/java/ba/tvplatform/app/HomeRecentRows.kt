/*
 * Builds the continue-watching block of the home list from recent live channels and from watch
 * entries for films and series. The constructor takes lists, lookup maps and many shared
 * MutableState holders. Invoking the instance reads those states to draw cards, and its click
 * handlers write them back, so taps change the tab, group, search, selection and playback state
 * used elsewhere. The live row is always drawn, while the film and series rows appear only when
 * matching entries exist, each capped at three items.
 */
package ba.tvplatform.app

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

// MainActivity.kt:761 — the "Nastavi gledati" item of the home list:
// recent live channels, then films and series still being watched.
internal class HomeRecentRows(
    private val recentChannels: List<TvChannel>,
    private val activeScope: List<TvChannel>,
    private val prefs: SharedPreferences,
    private val filmByKey: Map<String, TvChannel>,
    private val showById: Map<String, TvChannel>,
    private val lastLive: MutableState<TvChannel?>,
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
    private val armedUrl: MutableState<String?>,
    private val fullScope: MutableState<List<TvChannel>>,
    private val full: MutableState<Boolean>,
    private val channels: MutableState<List<TvChannel>>,
    private val favorites: MutableState<Set<String>>,
    private val sort: MutableState<String>,
    private val retry: MutableState<Int>,
    private val banner: MutableState<Int>,
    private val info: MutableState<Boolean>,
    private val watch: MutableState<List<WatchEntry>>,
    private val show: MutableState<TvChannel?>,
    private val vodGroup: MutableState<String>,
    private val playingVodKey: MutableState<String>,
    private val vodControls: MutableState<Boolean>,
    private val parentSeriesKey: MutableState<String?>,
    private val parentSeriesGroup: MutableState<String>,
    private val parentSeriesSearch: MutableState<String>,
    private val pendingEpisode: MutableState<String>,
) {
    // Composing reads lastLive, watch, vodGroup, search and the other states used below, so the
    // block redraws when any of them changes. The rows come in a fixed order: live channels, then
    // films, then series.
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                Text("Nastavi gledati", color = blue, fontWeight = FontWeight.Bold)
                // Last live channel first, then the recents; one card per URL.
                val recent3 = (listOfNotNull(lastLive.value) + recentChannels).distinctBy { it.url }.take(3)
                // With lastLive X and recents [X, Y, Z, W], the line above drops the duplicate URL
                // and the cap leaves [X, Y, Z].
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A card counts as playing only when it matches lastLive by URL and that URL
                    // is also in activeScope. Archive side, flag and time are passed only while
                    // archiveFromBrowser is true. A JSON null visit count turns into the text
                    // "null" and is dropped. History matches by name, not URL. A tap passes all
                    // the shared state to tuneChannel, while a long press only sets selected.
                    items(recent3) { rc ->
                        TvChannelCard(
                            ch = rc,
                            isPlaying = lastLive.value?.url == rc.url && activeScope.any { ch -> ch.url == rc.url },
                            isMuted = lastLive.value?.url == rc.url && prefs.getBoolean(KEY_MUTED, false),
                            side = if (archiveFromBrowser.value) side.value else null,
                            archived = if (archiveFromBrowser.value) archiveUrl.value == rc.url else false,
                            archivePdt = if (archiveFromBrowser.value) archiveEntry.value?.let { ga -> fmtMediaTime(ga.start) } else null,
                            epg = epgOf(rc, compact = true),
                            visits = visits.value.opt(rc.url)?.toString()?.takeIf { it != "null" },
                            history = rc.name in recent.value,
                            focusId = cardFid(tab.value, group.value, search.value, rc.url),
                            onClick = {
                                tuneChannel(rc, activeScope, prefs, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info)
                            }, onLongClick = { selected.value = rc })
                    }
                }
                // Films in progress (watch entries without a show).
                val chRows = watch.value.filter { it.show.isBlank() && filmByKey.containsKey(it.key) }.take(3)
                // Entries that belong to a show, or whose key has no film in filmByKey, are
                // filtered out, so the label and row vanish when none remain.
                if (chRows.isNotEmpty()) {
                    Text("Filmovi", color = TextMuted, fontSize = 12.sp)
                    LazyRow {
                        // The filter guarantees that filmByKey holds e.key, so the non-null lookup
                        // below cannot fail.
                        items(chRows) { e ->
                            val ch = filmByKey[e.key]!!
                            Box {
                                // Both click branches set vodGroup, set tab to "FILMOVI" and clear
                                // search; only a tap coming from a different group also sets full
                                // to true. In either case show is cleared and the film's key,
                                // selection and controls are set.
                                BrowseTile(
                                    label = cleanVod(ch.name), sub = null, imageUrl = ch.logo,
                                    isRootChild = vodGroup.value == ch.group,
                                    onClick = {
                                        if (vodGroup.value == ch.group) { vodGroup.value = ch.group; tab.value = "FILMOVI"; search.value = "" }
                                        else { full.value = true; vodGroup.value = ch.group; tab.value = "FILMOVI"; search.value = "" }
                                        show.value = null; playingVodKey.value = e.key; selected.value = ch; vodControls.value = true
                                    },
                                    focusId = cardFid("Filmovi", ch.group, "", ch.url),
                                )
                                HeartBadge(favoriteHeartFid("Filmovi", ch.group, "", ch.url))
                            }
                        }
                    }
                }
                // Series in progress, one row entry per show.
                val shRows = watch.value.filter { !it.show.isBlank() && showById.containsKey(it.show) }
                    .distinctBy { it.show }.take(3)
                // distinctBy keeps the first watch entry for each show, so watch entries [A of s1,
                // B of s1, C of s2] give rows A and C, and A's key becomes the pending episode for
                // s1.
                if (shRows.isNotEmpty()) {
                    Text("Serije", color = TextMuted, fontSize = 12.sp)
                    LazyRow {
                        items(shRows) { e ->
                            val sc = showById[e.show]!!
                            Box {
                                BrowseTile(label = cleanVod(sc.name), sub = "Sve sezone i epizode", imageUrl = sc.logo,
                                    focusId = cardFid("Serije", vodGroup.value, search.value, sc.url),
                                    onClick = {
                                        if ("series:${sc.group}" == vodGroup.value) { vodGroup.value = ""; search.value = sc.name; pendingEpisode.value = e.key }
                                        else {
                                            // When the show's series group is already open, the
                                            // tap only empties vodGroup and searches by show name.
                                            // Otherwise the current group and search are saved
                                            // here before the next line overwrites them, so these
                                            // two lines must stay in this order.
                                            parentSeriesKey.value = sc.group; parentSeriesGroup.value = vodGroup.value; parentSeriesSearch.value = search.value
                                            vodGroup.value = "series:${sc.group}"; tab.value = "SERIJE"; search.value = sc.name; pendingEpisode.value = e.key
                                        }
                                        show.value = sc
                                    })
                                // Like the tile's focus id, the heart id uses the current vodGroup
                                // and search, not the show's own group.
                                HeartBadge(favoriteHeartFid("Serije", vodGroup.value, search.value, sc.url))
                            }
                        }
                    }
                }
            }
}
