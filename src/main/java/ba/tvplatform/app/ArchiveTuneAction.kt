/*
 * A no-argument callback that plays one guide entry from the archive of whichever channel
 * archiveChannel holds when it runs. archiveLink builds the recording address from the effective
 * configuration, the channel and the entry. If no address results, only a status message is shown.
 * Otherwise the channel is tuned through tuneChannel, and the archive state is then pointed at
 * this entry and address.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.jvm.functions.Function0
import org.json.JSONObject

internal class ArchiveTuneAction(private val entry:GuideEntry,private val archiveChannel:MutableState<TvChannel?>,private val effective:MutableState<JSONObject>,private val browserStatus:MutableState<String>,private val activeScope:List<TvChannel>,private val prefs:SharedPreferences,private val archiveFromBrowser:MutableState<Boolean>,private val side:MutableState<String>,private val archiveUrl:MutableState<String?>,private val archiveEntry:MutableState<GuideEntry?>,private val visits:MutableState<JSONObject>,private val recent:MutableState<List<String>>,private val tab:MutableState<String>,private val group:MutableState<String>,private val search:MutableState<String>,private val selected:MutableState<TvChannel?>,private val lastLive:MutableState<TvChannel?>,private val armedUrl:MutableState<String?>,private val fullScope:MutableState<List<TvChannel>>,private val full:MutableState<Boolean>,private val channels:MutableState<List<TvChannel>>,private val favorites:MutableState<Set<String>>,private val sort:MutableState<String>,private val retry:MutableState<Int>,private val banner:MutableState<Int>,private val info:MutableState<Boolean>,private val archiveAlt:MutableState<Boolean>):Function0<Unit>{
    override fun invoke(){
        // With no archive channel set, the callback returns at once and changes nothing.
        val ch=archiveChannel.value ?: return
        val link=archiveLink(effective.value,ch,entry)
        // Returning here, before tuneChannel, leaves the current channel and playback state as
        // they were.
        if(link==null){browserStatus.value="Snimka nema valjanu adresu.";return}
        tuneChannel(ch,activeScope,prefs,archiveFromBrowser,side,archiveUrl,archiveEntry,visits,recent,tab,group,search,selected,lastLive,armedUrl,fullScope,full,channels,favorites,sort,retry,banner,info)
        // These run after tuneChannel, which also receives these states, so the values set here
        // are the ones that remain.
        archiveFromBrowser.value=true
        archiveEntry.value=entry
        archiveAlt.value=false
        archiveUrl.value=link
        side.value=""
    }
}
