/*
 * Switches the channel list to a group, clears any armed URL and asks for focus on the first item,
 * saving the group as lastGroup only under the condition below.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class GroupSelectAction(
    private val g: String,
    private val prefs: SharedPreferences,
    private val group: MutableState<String>,
    private val armedUrl: MutableState<String?>,
    private val focusFirst: MutableState<Boolean>,
    private val selected: MutableState<TvChannel?>,
    private val favorites: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        group.value = g
        armedUrl.value = null
        focusFirst.value = true
        // Only remember the group when the current channel can be found in it
        if (selected.value?.group == g || g == "Sve" || (g == "Omiljeni" && selected.value?.let(::channelKey) in favorites.value)) {
            prefs.edit().putString("lastGroup", g).apply()
        }
    }
}
