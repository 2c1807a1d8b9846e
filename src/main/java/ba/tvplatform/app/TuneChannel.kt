/*
 * Switches playback to a chosen channel. A channel with a non-blank archive URL is handed to
 * openArchivePlayback. Otherwise live state is set, archive fields are cleared, and the visit and
 * recent lists are updated in memory before being written to prefs.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun tuneChannel(
    ch: TvChannel,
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
    if (ch.archiveUrl.isNotBlank()) {
        // The early return keeps archive channels from also receiving the live-state writes below.
        openArchivePlayback(ch, null, ch.archiveUrl, activeScope, prefs, archiveFromBrowserState, sideState, archiveUrlState, archiveEntryState, visitsState, recentState, tabState, groupState, searchState, selectedState, lastLiveState, archiveFromBrowserState, 0, armedUrlState, fullScopeState, fullState, channelsState, favoritesState, sortState, retryState, bannershowBanner, infoState)
        return
    }
    selectedState.value = ch
    lastLiveState.value = ch
    archiveUrlState.value = null
    archiveEntryState.value = null
    archiveFromBrowserState.value = false
    armedUrlState.value = ch.url
    fullScopeState.value = activeScope
    retryState.value = 0
    // Incrementing the counter instead of assigning a fixed value gives a new value on every tune,
    // even when the same channel is chosen again.
    bannershowBanner.value++
    visitsState.value = ChannelVisits.bump(prefs, ch)
    // Moves the name to the front without duplicates: tuning B with recent [A, B, C] gives [B, A,
    // C], and the list is then capped at 20 names.
    val recent = recentState.value.toMutableList()
    recent.remove(ch.name)
    recent.add(0, ch.name)
    recentState.value = recent.take(20)
    // Saves the capped list that was just stored in recentState, so memory and prefs hold the same
    // names.
    Settings.saveRecent(prefs, recentState.value)
    Settings.saveLastChannel(prefs, ch)
}
