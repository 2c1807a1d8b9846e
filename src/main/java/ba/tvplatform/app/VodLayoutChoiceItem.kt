/*
 * Picks whether film and series categories sit on the left or at the top, keeping the key in the
 * vodLayout state and saving it under "vodLayout".
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class VodLayoutChoiceItem(
    private val prefs: SharedPreferences,
    private val vodLayout: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsChoice(
            title = "Kategorije filmova i serija",
            options = listOf("left" to "Lijevo", "top" to "Gore"),
            selected = vodLayout.value,
            note = "Na uskom zaslonu kategorije su gore radi prostora."
        ) {
            vodLayout.value = it
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the state change shows before the write finishes.
            prefs.edit().putString("vodLayout", it).apply()
        }
    }
}
