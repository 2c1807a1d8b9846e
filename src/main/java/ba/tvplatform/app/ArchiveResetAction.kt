/*
 * A no-argument callback that, when invoked, makes the stored channel the archive channel and
 * clears the search text.
 */
package ba.tvplatform.app

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.jvm.functions.Function0

internal class ArchiveResetAction(private val ch:TvChannel,private val archiveChannel:MutableState<TvChannel?>,private val search:MutableState<String>):Function0<Unit>{
    override fun invoke(){
        archiveChannel.value=ch
        search.value=""
    }
}
