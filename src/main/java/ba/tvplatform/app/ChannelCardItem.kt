/*
 * Draws one channel card in a lazy grid and turns its click into writes on shared UI state. A
 * series click saves the current group and search text as the parent-series context, clears the
 * search, switches to the series' own group and scrolls the episode grid to the top. Any other
 * click opens the VOD overlay, marks the channel as playing and selected, and enters full screen.
 */
package ba.tvplatform.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChannelCardItem(
    private val items: List<TvChannel>,
    private val vodFocusRequester: FocusRequester,
    private val cardContentHeight: Dp,
    private val coroutineScope: CoroutineScope,
    private val episodeGridState: LazyGridState,
    private val restoreVodState: MutableState<String?>,
    private val parentSeriesChannelKeyState: MutableState<String?>,
    private val searchTextState: MutableState<String>,
    private val parentSeriesSearchTextState: MutableState<String>,
    private val vodGroupState: MutableState<String?>,
    private val parentSeriesGroupState: MutableState<String?>,
    private val showVodOverlayState: MutableState<Boolean>,
    private val playingChannelKeyState: MutableState<String?>,
    private val selectedChannelKeyState: MutableState<String?>,
    private val vodControlsResetKeyState: MutableState<Int>,
    private val isPlayingFullScreenState: MutableState<Boolean>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws here, before anything is drawn.
        val ch = items[index]
        val key = vodKey(ch)
        // The card that is being restored takes the VOD focus
        val applyVodFocus = restoreVodState.value == key
        MediaCard(
            ch = ch,
            widthModifier = Modifier
                .fillMaxWidth()
                .then(if (applyVodFocus) Modifier.focusRequester(vodFocusRequester) else Modifier),
            cardContentHeight = cardContentHeight,
            onClick = {
                if (ch.isSeries) {
                    // Both branches write state inside a launched coroutine because scrollToItem
                    // suspends, and the writes run in the order listed.
                    coroutineScope.launch {
                        // The parent values are saved before searchTextState and vodGroupState are
                        // overwritten below, otherwise the new values would be saved.
                        parentSeriesChannelKeyState.value = key
                        parentSeriesGroupState.value = vodGroupState.value.orEmpty()
                        parentSeriesSearchTextState.value = searchTextState.value.orEmpty()
                        searchTextState.value = ""
                        vodGroupState.value = ch.group
                        // With no restore key, no card matches applyVodFocus, so no card gets the
                        // focus requester.
                        restoreVodState.value = null
                        episodeGridState.scrollToItem(0)
                    }
                } else {
                    coroutineScope.launch {
                        showVodOverlayState.value = true
                        playingChannelKeyState.value = key
                        selectedChannelKeyState.value = key
                        // Goes up by one on every play click, so it changes even when the same key
                        // is played twice in a row.
                        vodControlsResetKeyState.value += 1
                        episodeGridState.scrollToItem(0)
                        // Set only after scrollToItem has returned.
                        isPlayingFullScreenState.value = true
                    }
                }
            },
        )
    }
}
