/*
 * Draws a fixed-width movie card. A click switches to the movie tab and opens the clicked item,
 * clearing the search, the playing key, full screen and the VOD controls.
 */
package ba.tvplatform.app

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One movie card in the latest-movies row.
internal class LatestMoviesItemContent(private val items:List<TvChannel>,private val tab:MutableState<String>,private val show:MutableState<TvChannel?>,private val search:MutableState<String>,private val vodGroup:MutableState<String>,private val playingVodKey:MutableState<String>,private val selected:MutableState<TvChannel?>,private val full:MutableState<Boolean>,private val vodControls:MutableState<Boolean>){
    @Composable
    operator fun invoke(scope:LazyItemScope,index:Int){
        // index must be within items, which holds for the 0 to size minus 1 range the row passes.
        val item=items[index]
        // The click sets vodGroup to the recently added group name whichever title the row shows.
        MediaCard(item,Modifier.width(112.dp),126.dp,onClick={
            tab.value="FILMOVI"
            show.value=item
            search.value=""
            vodGroup.value="Nedavno dodani"
            playingVodKey.value=""
            selected.value=item
            full.value=false
            vodControls.value=false
        })
    }
}
