/*
 * Switches between automatic audio track choice and a stereo preference, holding the flag in the
 * preferStereo state and saving it under "preferStereo".
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PreferStereoChoiceItem(
    private val prefs: SharedPreferences,
    private val preferStereo: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsChoice(
            title = "Audio zapis",
            options = listOf("false" to "Automatski", "true" to "Prednost stereo"),
            selected = preferStereo.value.toString(),
            note = "Ako postoji stereo zapis, preferira ga umjesto višekanalnog."
        ) {
            // String.toBoolean returns true only for "true", ignoring case, so the "false" key
            // maps to false.
            preferStereo.value = it.toBoolean()
            prefs.edit().putBoolean("preferStereo", preferStereo.value).apply()
        }
    }
}
