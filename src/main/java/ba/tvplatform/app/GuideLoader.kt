/*
 * Loads the guide for the selected channel, which may be null, from the effective config and the
 * cache directory. The load runs only while a guideSlots permit is held.
 */
package ba.tvplatform.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

internal suspend fun guideLoader(context: Context, effective: MutableState<JSONObject>, selected: MutableState<TvChannel?>): List<GuideEntry> =
    guideSlots.withPermit {
        loadChannelGuide(effective.value, selected.value, context.cacheDir)
    }
