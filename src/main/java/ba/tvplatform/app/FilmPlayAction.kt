/*
 * A click handler that holds its target film and shared Compose state holders. Each invoke
 * overwrites that state, so the views that read it recompose onto this film.
 */
package ba.tvplatform.app

import androidx.compose.runtime.MutableState

// Switches to the films tab and starts the film in fullscreen playback.
internal class FilmPlayAction(
    private val film: TvChannel,
    private val tab: MutableState<String>,
    private val show: MutableState<TvChannel?>,
    private val search: MutableState<String>,
    private val vodGroup: MutableState<String?>,
    private val playingVodKey: MutableState<String?>,
    private val selected: MutableState<TvChannel?>,
    private val vodControls: MutableState<Boolean>,
    private val full: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tab.value = "FILMOVI"
        // Any open show and search query are cleared before the film is selected.
        show.value = null
        search.value = ""
        vodGroup.value = film.group
        playingVodKey.value = vodKey(film)
        selected.value = film
        vodControls.value = false
        full.value = true
    }
}
