/*
 * Shows one archive channel as a row with its logo and a tile that fills the rest of the width.
 */
package ba.tvplatform.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable internal fun TvChannelRowItem(
    items: List<TvChannel>,
    index: Int,
    archiveChannelDelegate: MutableState<TvChannel?>,
    searchDelegate: MutableState<String>,
) = Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    val c = items[index]
    Logo(c)
    // For a channel named News with archiveDays 7, the label reads "News · 7 d".
    Tile("${c.name} · ${c.archiveDays} d", modifier = Modifier.weight(1f)) {
        archiveChannelDelegate.value = c
        // The search text is cleared whenever a channel is chosen.
        searchDelegate.value = ""
    }
}
