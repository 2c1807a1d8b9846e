/*
 * Click handler that opens a VOD channel. It switches to the FILMOVI tab, clears the shown channel
 * and the search text, and takes the VOD group from the channel and the playing key from vodKey.
 * It then selects the channel and turns full mode on with VOD controls off.
 */
package ba.tvplatform.app

import androidx.compose.runtime.MutableState

internal class VodOpenAction(
    private val ch: TvChannel,
    private val tabDelegate: MutableState<String>,
    private val showDelegate: MutableState<TvChannel?>,
    private val searchDelegate: MutableState<String>,
    private val vodGroupDelegate: MutableState<String>,
    private val playingVodKeyDelegate: MutableState<String>,
    private val selectedDelegate: MutableState<TvChannel?>,
    private val fullDelegate: MutableState<Boolean>,
    private val vodControlsDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tabDelegate.value = "FILMOVI"
        showDelegate.value = null
        searchDelegate.value = ""
        vodGroupDelegate.value = ch.group
        playingVodKeyDelegate.value = vodKey(ch)
        selectedDelegate.value = ch
        fullDelegate.value = true
        vodControlsDelegate.value = false
    }
}
