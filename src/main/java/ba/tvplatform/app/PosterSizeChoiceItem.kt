/*
 * Lets the user pick small, normal or large posters, keeping the raw option key in the posterSize
 * state and in preferences under "posterSize".
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PosterSizeChoiceItem(
    private val prefs: SharedPreferences,
    private val posterSize: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsChoice(
            title = "Veličina naslovnica",
            options = listOf("small" to "Male", "normal" to "Srednje", "large" to "Velike"),
            selected = posterSize.value
        ) {
            // No conversion is needed because both the state and the stored value are the option
            // key itself.
            posterSize.value = it
            prefs.edit().putString("posterSize", it).apply()
        }
    }
}
