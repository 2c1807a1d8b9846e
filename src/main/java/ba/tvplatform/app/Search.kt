/*
 * Fills a lazy list with the search results. lazyListContent adds a header for each section title
 * in rows, then a count heading and the shown pages for each group. "Kanali" groups become one
 * lazy item per channel, drawn by channelPageState. Films and series groups each become a single
 * item holding a horizontally scrolling card row. Page counts per group live in state maps, and
 * each "Prikaži još" tile swaps in a map with that group's count one higher, so the content is
 * rebuilt with a longer slice.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.IdentityHashMap

/** A name matches when it contains the search text, ignoring case. */
internal fun matchesSearch(name: String, search: String): Boolean = search.isNotBlank() && name.contains(search.trim(), ignoreCase = true)

/** Whether a list of total matches has more than the pages shown so far. */
internal fun hasNextPage(total: Int, pages: Int, pageSize: Int): Boolean = pages * pageSize < total

/** Search results: one section a kind, each grouped, each group paged. */
internal object TvHomeSection {
    fun lazyListContent(
        rows: List<String>,
        firstRowFocusRequester: FocusRequester,
        prefs: SharedPreferences,
        search: MutableState<String>,
        localSearchResults: IdentityHashMap<TvChannel, Int>,
        channelSearchResults: List<TvChannel>,
        items: MutableState<Map<String, List<TvChannel>>>,
        groups: MutableState<List<String>>,
        loaded: MutableState<Int>,
        channelGroupPages: MutableState<Map<String, Int>>,
        hasGroupNextPage: MutableState<Map<String, Boolean>>,
        channelPageState: MutableState<(List<TvChannel>) -> CatalogChannelItemsDefault4>,
        vodGroups: MutableState<List<String>>,
        vodItems: MutableState<Map<String, List<TvChannel>>>,
        vodPages: MutableState<Map<String, Int>>,
        vodHasNext: MutableState<Map<String, Boolean>>,
        vodPageState: MutableState<(TvChannel) -> () -> Unit>,
        seriesGroups: MutableState<List<String>>,
        seriesItems: MutableState<Map<String, List<TvChannel>>>,
        seriesPages: MutableState<Map<String, Int>>,
        seriesPageState: MutableState<(TvChannel) -> () -> Unit>,
        scope: LazyListScope,
    ) {
        // With no sections, the list holds only the no-results message.
        if (rows.isEmpty()) {
            scope.item { Text("Nema rezultata za „${search.value.trim()}“.", color = TextMuted) }
            return
        }
        // loaded.value is the page size: with 20 and a group on page 3, the first 60 items are
        // shown.
        val pageSize = loaded.value
        rows.forEachIndexed { r, title ->
            scope.item(key = "section:$title") { CatalogTabItemsDefault4(rows).invoke(this, r, currentComposer, 0) }
            // Only the "Kanali" title uses the channel maps. Every other title is read as films
            // when it is "Filmovi" and as series otherwise.
            if (title == "Kanali") groups.value.forEachIndexed { gi, g ->
                val shown = items.value[g].orEmpty().take(pageSize * (channelGroupPages.value[g] ?: 1))
                scope.item { Text("$g · ${items.value[g].orEmpty().size}", color = TextMuted, fontSize = 12.sp) }
                scope.items(shown.size) { i ->
                    Box(if (r == 0 && gi == 0 && i == 0) Modifier.focusRequester(firstRowFocusRequester) else Modifier) {
                        channelPageState.value(shown).invoke(this@items, i, currentComposer, 0)
                    }
                }
                // For channels, whether more pages exist comes from the precomputed
                // hasGroupNextPage map.
                if (hasGroupNextPage.value[g] == true) scope.item {
                    // Map is read-only, so += builds a new map and assigns it to the state, which
                    // triggers recomposition.
                    Tile("Prikaži još") { channelGroupPages.value += g to ((channelGroupPages.value[g] ?: 1) + 1) }
                }
            } else {
                val film = title == "Filmovi"
                val pages = if (film) vodPages else seriesPages
                val byGroup = if (film) vodItems.value else seriesItems.value
                (if (film) vodGroups.value else seriesGroups.value).forEach { g ->
                    val all = byGroup[g].orEmpty()
                    val shown = all.take(pageSize * (pages.value[g] ?: 1))
                    scope.item {
                        Text("$g · ${all.size}", color = TextMuted, fontSize = 12.sp)
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            // Card titles go through cleanVod, so provider tags and years are not
                            // shown.
                            shown.forEach { ch -> MediaCard(ch, Modifier.width(120.dp), 150.dp, cleanVod(ch.name), null, (if (film) vodPageState else seriesPageState).value(ch)) }
                            // Films use the precomputed vodHasNext. Series compute it here: 45
                            // items on 2 pages of 20 gives 40 < 45, so the tile shows.
                            val more = if (film) vodHasNext.value[g] == true else hasNextPage(all.size, pages.value[g] ?: 1, pageSize)
                            if (more) Tile("Prikaži još") { pages.value += g to ((pages.value[g] ?: 1) + 1) }
                        }
                    }
                }
            }
        }
    }
}
