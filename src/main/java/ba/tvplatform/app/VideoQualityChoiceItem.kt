/*
 * Offers a maximum video quality of auto, 1080 or 720, storing the chosen key in the videoQuality
 * state and in preferences.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class VideoQualityChoiceItem(
    private val prefs: SharedPreferences,
    private val videoQuality: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsChoice(
            title = "Kvaliteta filma / arhive",
            options = listOf(
                "auto" to "Automatski / 4K",
                "1080" to "Do 1080p",
                "720" to "Do 720p"
            ),
            selected = videoQuality.value,
            note = "Preferira nižu rezoluciju ako izvor nudi više video zapisa; ne pretvara 4K u HD."
        ) {
            videoQuality.value = it
            // The preference key is "vodQuality", not "videoQuality", so any code reading the
            // saved value must use that name.
            prefs.edit().putString("vodQuality", it).apply()
        }
    }
}
