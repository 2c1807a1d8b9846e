/*
 * Draws one row of the channel list: the channel's logo, a tile with its label and, on the "TV
 * UŽIVO" tab, a favourite star. Clicks write into the MutableState holders and preferences passed
 * in, so code reading those states sees the new selection. The row's channel is items at the given
 * index. numbers and activeScope supply its displayed number. invoke hands the composable lambda
 * the composer and change flags it needs.
 */
package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import java.util.IdentityHashMap
import kotlin.jvm.functions.Function4
import org.json.JSONObject

class CatalogChannelItemsDefault4(
  private val items: List<TvChannel>,
  private val channelFocus: FocusRequester,
  private val prefs: SharedPreferences,
  private val tab: MutableState<String>,
  private val numbers: IdentityHashMap<TvChannel, Int>,
  private val activeScope: List<TvChannel>,
  private val selected: MutableState<TvChannel?>,
  private val show: MutableState<Boolean>,
  private val search: MutableState<String>,
  private val lastLive: MutableState<TvChannel?>,
  private val visits: MutableState<JSONObject>,
  private val recent: MutableState<List<String>>,
  private val group: MutableState<String>,
  private val playbackMessage: MutableState<String?>,
  private val retry: MutableState<Int>,
  private val armedUrl: MutableState<String?>,
  private val channels: MutableState<List<TvChannel>>,
  private val favorites: MutableState<Set<String>>,
  private val sort: MutableState<String>,
  private val fullScope: MutableState<List<TvChannel>>,
  private val full: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
    val channel : TvChannel = items[index]
    Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically)     { Logo  ( channel  )
      Tile (  // In TV UŽIVO, prefix the channel's number and mark channels
      // that have an archive.
      if  ( tab
        .value == "TV UŽIVO")
        "${numberFor(numbers, activeScope, channel)}. ${channel.name}" +
        if  (channel.archiveDays > 0) " ◷" else ""
        else channel.name, if  (selected.value == channel) true else false, Modifier
        .weight(1f).then   (if  (tab.value == "TV UŽIVO" && selected.value == channel) Modifier
          .focusRequester(channelFocus)  else Modifier), {
            // Selection is matched by history key, not by object identity, so another object with
            // the same key still counts. A null selection yields null, which matches only a null
            // key.
            val selectedNow : Boolean = selected.value?.let{
          tvHistoryKey(it)} == tvHistoryKey(channel)
        val sameUrl : Boolean = selected.value?.streamUrl == channel.streamUrl
        if  (selectedNow) {
          // Same key but a new stream URL: the channel is replaced and restarted. Unlike a new
          // selection, it is not saved as the last channel.
          if  (!sameUrl) { selected.value = channel
            lastLive.value = null
            show.value = true

            search.value = ""
            tvRecordFor(prefs, channel, visits, recent, tvLastGroup(prefs, channel))
            retry.value++

            playbackMessage.value = null
            armedUrl.value = channel.streamUrl
          }

          else {
            // Clicking the current channel with an unchanged URL only flips show.
            show.value = !show.value
          }
        }
        else {
          // A different channel is selected, saved as the last channel and recorded as a visit.
          selected.value = channel
          lastLive.value = null
          show.value = true
          Settings.saveLastChannel(
            prefs, channel,
          )
          tvRecordFor(prefs, channel, visits, recent, tvLastGroup(prefs, channel))
          // retry is bumped on every play, so its readers see a change even for a repeated URL.
          retry.value++

          playbackMessage.value = null
          armedUrl.value = channel.streamUrl}
      }   )
      if  ( tab
        .value == "TV UŽIVO") {
        Tile (
            if (channelKey(
                channel
              ) in favorites.value) "★"  else "☆") {
              val key : String = channelKey(channel)
              val now : Set<String> = favorites.value
              // Toggles the key: with {a, b} and key b the set becomes {a}; with key c it becomes
              // {a, b, c}.
              favorites.value = if  (key in now) now - key else now +key
              // The whole new set is written under "list" through tvPrefEdit with "favorites",
              // replacing the stored set.
              favorites.value.toList().toTypedArray().let{ tvPrefEdit(prefs, "favorites") {
                    edit : SharedPreferences.Editor ->   edit. putStringSet( "list", it.toSet()
                )
              } }
            }
      } }
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    // A composable lambda is compiled to a function that also takes the composer and its change flags
    (content as Function4<LazyItemScope, Int, Composer, Int, Unit>)(scope, index, composer, changed)
  }
}
