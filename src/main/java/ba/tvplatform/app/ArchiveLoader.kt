/*
 * Loads the archive for a channel from the config JSON currently held in effective.
 */
package ba.tvplatform.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun archiveLoader(ch: TvChannel, effective: MutableState<JSONObject>) =
    loadArchive(effective.value, ch)
