package ba.tvplatform.app

import android.content.SharedPreferences
import android.media.audiofx.LoudnessEnhancer
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** The channels of a group ("Sve", "Omiljeni", "Nedavno" or a provider group) in the chosen sort. */
internal fun channelScope(group: String, channels: List<TvChannel>, favorites: Set<String>, recent: List<String>, sort: String): List<TvChannel> {
    val list = when (group) {
        "Sve" -> channels
        "Omiljeni" -> channels.filter { channelKey(it) in favorites }
        "Nedavno" -> recent.mapNotNull { n -> channels.firstOrNull { it.name == n } }
        else -> channels.filter { it.group == group }
    }
    return if (sort == "name") list.sortedBy { it.name.lowercase() } else list
}

/**
 * A click on a channel of the live list: the playing channel toggles full screen; any other one
 * plays in the preview, is remembered and recorded, and zapping then moves through its group.
 */
internal fun chooseChannel(
    prefs: SharedPreferences,
    lastLive: MutableState<TvChannel?>,
    visits: MutableState<JSONObject>,
    recent: MutableState<List<String>>,
    group: MutableState<String>,
    playbackMessage: MutableState<String?>,
    selected: MutableState<TvChannel?>,
    retry: MutableState<Int>,
    armedUrl: MutableState<String?>,
    channels: MutableState<List<TvChannel>>,
    favorites: MutableState<Set<String>>,
    sort: MutableState<String>,
    fullScope: MutableState<List<TvChannel>>,
    full: MutableState<Boolean>,
    ch: TvChannel,
) {
    val current = selected.value
    if (current != null && tvHistoryKey(current) == tvHistoryKey(ch) && current.url == ch.url && armedUrl.value == ch.url) {
        full.value = !full.value
        return
    }
    selected.value = ch
    lastLive.value = ch
    Settings.saveLastChannel(prefs, ch)
    tvRecordFor(prefs, ch, visits, recent, tvLastGroup(prefs, ch))
    retry.value++
    playbackMessage.value = null
    armedUrl.value = ch.url
    fullScope.value = channelScope(group.value, channels.value, favorites.value, recent.value, sort.value)
}

/** Plays url as a recording of ch; none of the live updates (visits, recent, last channel) run. */
internal fun openArchivePlayback(
    ch: TvChannel,
    entry: GuideEntry?,
    url: String,
    activeScope: List<TvChannel>,
    prefs: SharedPreferences,
    archiveFromBrowser: MutableState<Boolean>,
    side: MutableState<String>,
    archiveUrl: MutableState<String?>,
    archiveEntry: MutableState<GuideEntry?>,
    visits: MutableState<JSONObject>,
    recent: MutableState<List<String>>,
    tab: MutableState<String>,
    group: MutableState<String>,
    search: MutableState<String>,
    selected: MutableState<TvChannel?>,
    lastLive: MutableState<TvChannel?>,
    archiveAlt: MutableState<Boolean>,
    retryValue: Int,
    armedUrl: MutableState<String?>,
    fullScope: MutableState<List<TvChannel>>,
    full: MutableState<Boolean>,
    channels: MutableState<List<TvChannel>>,
    favorites: MutableState<Set<String>>,
    sort: MutableState<String>,
    retry: MutableState<Int>,
    banner: MutableState<Int>,
    info: MutableState<Boolean>,
) {
    selected.value = ch
    archiveUrl.value = url
    archiveEntry.value = entry
    archiveAlt.value = false
    fullScope.value = activeScope
    retry.value = retryValue
    banner.value++
}

/** (Re)attaches a LoudnessEnhancer with the chosen gain to the player's audio session. */
internal fun tvHomeAttachLoudness(scope: DisposableEffectScope, enhancer: Ref.ObjectRef<LoudnessEnhancer?>, gainStatus: MutableState<String>, audioGain: MutableState<Int>, audioSessionId: Int) {
    enhancer.element?.release()
    enhancer.element = null
    gainStatus.value = ""
    if (audioGain.value <= 0 || audioSessionId <= 0) return
    try {
        enhancer.element = LoudnessEnhancer(audioSessionId).apply {
            setTargetGain(audioGain.value)
            enabled = true
        }
    } catch (_: Exception) {
        gainStatus.value = "Uređaj ne podržava pojačanje zvuka."
    } catch (_: UnsatisfiedLinkError) {
        gainStatus.value = "Uređaj ne podržava pojačanje zvuka."
    }
}
