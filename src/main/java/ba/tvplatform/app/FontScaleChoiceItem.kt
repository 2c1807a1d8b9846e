/*
 * Offers three text-size factors; a pick updates the fontScale state, passes the factor to
 * setKingFont and saves it to global preferences under "fontScale".
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FontScaleChoiceItem(
    private val globalPrefs: SharedPreferences,
    private val fontScale: MutableState<Float>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsChoice(
            title = "Veličina teksta",
            options = listOf("0.85" to "Mali", "1.0" to "Srednji", "1.15" to "Veliki"),
            selected = fontScale.value.toString()
        ) {
            fontScale.value = it.toFloat()
            setKingFont(fontScale.value)
            globalPrefs.edit().putFloat("fontScale", fontScale.value).apply()
        }
    }
}
