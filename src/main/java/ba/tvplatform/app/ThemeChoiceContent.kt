/*
 * Renders the visual theme setting, using each palette name as both key and label. Choosing one
 * stores the name, applies that palette and saves the name under "theme".
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ThemeChoiceContent(private val globalPrefs:SharedPreferences,private val themeName:MutableState<String>){
    @Composable
    operator fun invoke(scope:LazyItemScope){
        val globalPrefs = globalPrefs
        val themeName = themeName
        SettingsChoice("Vizualna tema",palettes.keys.map{it to it},themeName.value,onChosen={v->
            themeName.value=v
            setPalette(palettes.getValue(v))
            globalPrefs.edit().putString("theme",v).apply()
        })
    }
}
