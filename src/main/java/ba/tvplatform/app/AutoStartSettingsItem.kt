/*
 * Renders one settings row where the user picks whether the app opens on the home screen or on the
 * last channel, and keeps the shared autoStart state and the stored preference in step.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AutoStartSettingsItem(
    private val prefs: SharedPreferences,
    private val autoStart: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsChoice(
            title = "Pokretanje",
            options = listOf("false" to "Početni zaslon", "true" to "Zadnji kanal"),
            selected = autoStart.value.toString(),
            onChosen = remember(prefs) {
                { value: String ->
                    val selectedAutoStart = value.toBoolean()
                    autoStart.value = selectedAutoStart
                    prefs.edit().putBoolean("autoStart", selectedAutoStart).apply()
                }
            }
        )
    }
}
