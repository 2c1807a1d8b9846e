/*
 * Renders the automatic full-screen setting as a choice of off or 5, 10, 15 or 30 seconds.
 * Choosing one updates the shared state and saves the value under "autoFull" in the preferences.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.collections.listOf

internal class AutoFullChoiceContent(private val prefs:SharedPreferences,private val autoFull:MutableState<String>){
    @Composable
    operator fun invoke(scope:LazyItemScope){
        val prefs = prefs
        val autoFull = autoFull
        SettingsChoice("Automatski puni ekran",listOf("off" to "Isključeno","5" to "5 s","10" to "10 s","15" to "15 s","30" to "30 s"),autoFull.value,onChosen={v->
            autoFull.value=v
            prefs.edit().putString("autoFull",v).apply()
        })
    }
}
