/*
 * Flips one channel's favorite status, keyed by channelKey, and persists the resulting set.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class FavoriteToggleAction(
    private val ch: TvChannel,
    private val prefs: SharedPreferences,
    private val favorites: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        val key = channelKey(ch)
        // A present key is removed, a missing one added; assigning a new set lets the state see
        // the change.
        favorites.value = if (key in favorites.value) favorites.value - key else favorites.value + key
        prefs.edit().putStringSet("favorites", favorites.value).apply()
    }
}
