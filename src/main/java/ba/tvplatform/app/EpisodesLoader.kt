/*
 * Loads episodes for the current show; the !! throws if none is selected.
 */
package ba.tvplatform.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun episodesLoader(effective: MutableState<JSONObject>, show: MutableState<TvChannel?>) =
    loadEpisodes(effective.value, show.value!!)
