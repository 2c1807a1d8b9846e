/*
 * Renders the audio gain setting as three integer levels, copies the pick into the shared
 * audioGain state and into preferences under "audioGain", and shows the gainStatus text beneath
 * when it is not blank.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

class AudioGainChoiceItem(
    private val prefs: SharedPreferences,
    private val audioGain: MutableState<Int>,
    private val gainStatus: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsChoice(
            title = "Pojačanje zvuka",
            options = listOf("0" to "Normalno", "300" to "+3 dB", "600" to "+6 dB"),
            selected = audioGain.value.toString(),
            note = "Ovisi o audio izlazu i podršci uređaja. Smanjite ako se čuje izobličenje."
        ) {
            // Option keys are integer strings, so picking "+3 dB" turns the key "300" into 300
            // here.
            audioGain.value = it.toInt()
            prefs.edit().putInt("audioGain", audioGain.value).apply()
        }

        if (gainStatus.value.isNotBlank()) {
            Text(
                gainStatus.value,
                color = TextMuted,
                fontSize = 12.sp
            )
        }
    }
}
