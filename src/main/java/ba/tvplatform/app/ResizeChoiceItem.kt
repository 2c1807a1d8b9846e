/*
 * Chooses one of three picture formats numbered 0 to 2, updating the resize state and saving the
 * number under "resize" in preferences.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ResizeChoiceItem(
    private val prefs: SharedPreferences,
    private val resize: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsChoice(
            title = "Format slike",
            options = listOf("0" to "Izvorni", "1" to "Zoom", "2" to "Puni"),
            selected = resize.value.toString()
        ) {
            // Keys are parsed to Int, so "2" is stored as 2 rather than as text.
            resize.value = it.toInt()
            prefs.edit().putInt("resize", resize.value).apply()
        }
    }
}
