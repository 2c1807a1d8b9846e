/*
 * Holds the home screen's list state in one object that can be passed wherever a LazyListScope
 * builder is expected. This covers the rows, search input and results, and, for channels, VOD and
 * series, the groups, items, page counters, next-page flags and page-state functions. When it is
 * invoked, it hands every captured value and the scope straight to TvHomeSection.lazyListContent.
 * It passes on the MutableState holders themselves rather than their values, so lazyListContent
 * sees whatever they hold at the moment the builder runs.
 */
package ba.tvplatform.app

import android.content.SharedPreferences

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import java.util.IdentityHashMap

/**
 * localSearchResults is an IdentityHashMap, so channels are matched by reference, not by equals.
 */
internal class TvHomeLazyListLambda(
    private val rows: List<String>,
    private val firstRowFocusRequester: FocusRequester,
    private val prefs: SharedPreferences,
    private val search: MutableState<String>,
    private val localSearchResults: IdentityHashMap<TvChannel, Int>,
    private val channelSearchResults: List<TvChannel>,
    private val items: MutableState<Map<String, List<TvChannel>>>,
    private val groups: MutableState<List<String>>,
    private val loaded: MutableState<Int>,
    private val channelGroupPages: MutableState<Map<String, Int>>,
    private val hasGroupNextPage: MutableState<Map<String, Boolean>>,
    private val channelPageState: MutableState<(List<TvChannel>) -> CatalogChannelItemsDefault4>,
    private val vodGroups: MutableState<List<String>>,
    private val vodItems: MutableState<Map<String, List<TvChannel>>>,
    private val vodPages: MutableState<Map<String, Int>>,
    private val vodHasNext: MutableState<Map<String, Boolean>>,
    private val vodPageState: MutableState<(TvChannel) -> () -> Unit>,
    private val seriesGroups: MutableState<List<String>>,
    private val seriesItems: MutableState<Map<String, List<TvChannel>>>,
    private val seriesPages: MutableState<Map<String, Int>>,
    private val seriesPageState: MutableState<(TvChannel) -> () -> Unit>,
) : Function1<LazyListScope, Unit> {
    /**
     * Runs as the list's content block. It emits nothing itself; it only forwards its fields and
     * the given scope.
     */
    override fun invoke(scope: LazyListScope) {
        // Every argument is passed by name except scope, which is positional and must stay the
        // final parameter of lazyListContent.
        TvHomeSection.lazyListContent(
            rows = rows,
            firstRowFocusRequester = firstRowFocusRequester,
            prefs = prefs,
            search = search,
            localSearchResults = localSearchResults,
            channelSearchResults = channelSearchResults,
            items = items,
            groups = groups,
            loaded = loaded,
            channelGroupPages = channelGroupPages,
            hasGroupNextPage = hasGroupNextPage,
            channelPageState = channelPageState,
            vodGroups = vodGroups,
            vodItems = vodItems,
            vodPages = vodPages,
            vodHasNext = vodHasNext,
            vodPageState = vodPageState,
            seriesGroups = seriesGroups,
            seriesItems = seriesItems,
            seriesPages = seriesPages,
            seriesPageState = seriesPageState,
            scope,
        )
    }
}
