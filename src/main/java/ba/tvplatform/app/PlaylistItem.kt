/*
 * Renders one playlist row as a full-width tile and marks the active playlist with a label suffix.
 * Tapping a row closes the playlist dialog, and it switches playlists only when a different one
 * was picked.
 */
package ba.tvplatform.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.PlaylistItem(
    index: Int,
    playlists: List<KingPlaylist>,
    activePlaylist: KingPlaylist?,
    onPlaylist: (String) -> Unit,
    playlistDialog: MutableState<Boolean>,
) {
    val playlist = playlists[index]
    val isActive = playlist.id == activePlaylist?.id
    val label = if (isActive) "${playlist.name} · Aktivna" else playlist.name
    // The click lambda is remembered per playlist, active playlist and callback, so it is rebuilt
    // whenever any of them changes.
    Tile(label, isActive, Modifier.fillMaxWidth(), remember(playlist, activePlaylist, onPlaylist) {
        {
            playlistDialog.value = false
            if (playlist.id != activePlaylist?.id) onPlaylist(playlist.id)
        }
    })
}
