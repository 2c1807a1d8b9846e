/*
 * File-private callback that flips a channel's favorite status by its channelKey and saves the
 * whole set.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

private class FavoriteToggleB(
    private val ch: TvChannel,
    private val prefs: SharedPreferences,
    private val favorites: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        val key = channelKey(ch)
        // A new set replaces the old one, so the state registers the change before it is written
        // out.
        favorites.value = if (key in favorites.value) favorites.value - key else favorites.value + key
        prefs.edit().putStringSet("favorites", favorites.value).apply()
    }
}
