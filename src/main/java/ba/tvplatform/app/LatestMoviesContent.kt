/*
 * Renders a titled horizontal row of movie cards, building one LatestMoviesItemContent per list
 * entry. Every card gets the same shared tab, selection and playback states. The row itself only
 * forwards them and changes no state.
 */
package ba.tvplatform.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class LatestMoviesContent(private val latestMovies:List<TvChannel>,private val tab:MutableState<String>,private val show:MutableState<TvChannel?>,private val search:MutableState<String>,private val vodGroup:MutableState<String>,private val playingVodKey:MutableState<String>,private val selected:MutableState<TvChannel?>,private val full:MutableState<Boolean>,private val vodControls:MutableState<Boolean>){
    @Composable
    operator fun invoke(scope:LazyItemScope){
        val latestMovies = latestMovies
        val tab = tab
        val show = show
        val search = search
        val vodGroup = vodGroup
        val playingVodKey = playingVodKey
        val selected = selected
        val full = full
        val vodControls = vodControls
        // The title depends on whether the first movie carries an added timestamp
        val title = if (latestMovies.firstOrNull()?.added?.let { it > 0L } == true) "Nedavno dodani filmovi" else "Filmovi iz ponude"
        Text(title,color=blue,fontWeight=FontWeight.Bold)
        LazyRow{
            // Cards are built by index from 0 to size minus 1, so each card reads its own entry
            // from the same list.
            items(latestMovies.size){ index ->
                LatestMoviesItemContent(latestMovies,tab,show,search,vodGroup,playingVodKey,selected,full,vodControls).invoke(this,index)
            }
        }
    }
}
