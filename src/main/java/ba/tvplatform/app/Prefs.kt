package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

const val KEY_MUTED = "muted"

/** Last playback error, reported to the device portal; "" if none. */
fun SharedPreferences.devicePrefsError(): String = getString("playbackError", "").orEmpty()

/** Visit counts per channel URL. */
object ChannelVisits {
    fun read(prefs: SharedPreferences): JSONObject = runCatching { JSONObject(prefs.getString("visits", "{}")!!) }.getOrElse { JSONObject() }

    fun bump(prefs: SharedPreferences, ch: TvChannel): JSONObject {
        val visits = read(prefs)
        visits.put(ch.url, visits.optInt(ch.url) + 1)
        prefs.edit().putString("visits", visits.toString()).apply()
        return visits
    }
}

object Settings {
    fun saveRecent(prefs: SharedPreferences, list: List<String>) {
        prefs.edit().putString("recent", JSONArray(list).toString()).apply()
    }

    fun recent(prefs: SharedPreferences): List<String> = runCatching {
        val a = JSONArray(prefs.getString("recent", "[]")!!)
        List(a.length()) { a.getString(it) }
    }.getOrElse { emptyList() }

    fun saveLastChannel(prefs: SharedPreferences, ch: TvChannel) {
        prefs.edit().putString("lastChannel", JSONObject().put("name", ch.name).put("url", ch.url).put("group", ch.group).toString()).apply()
    }

    /** The saved last channel, found again in channels by URL or else by name and group. */
    fun lastChannel(prefs: SharedPreferences, channels: List<TvChannel>): TvChannel? {
        val saved = runCatching { JSONObject(prefs.getString("lastChannel", null)!!) }.getOrNull() ?: return null
        return channels.firstOrNull { it.url == saved.optString("url") }
            ?: channels.firstOrNull { it.name == saved.optString("name") && it.group == saved.optString("group") }
    }
}

/** Records a play of ch: visit count, recent names (newest first, at most 20) and the group it was chosen in. */
fun tvRecordFor(prefs: SharedPreferences, ch: TvChannel, visits: MutableState<JSONObject>, recent: MutableState<List<String>>, group: String?) {
    visits.value = ChannelVisits.bump(prefs, ch)
    recent.value = (listOf(ch.name) + recent.value.filter { it != ch.name }).take(20)
    Settings.saveRecent(prefs, recent.value)
    if (group != null) prefs.edit().putString("lastGroup", group).apply()
}

/** The saved "lastGroup" when ch belongs to it. */
fun tvLastGroup(prefs: SharedPreferences, ch: TvChannel): String? {
    val g = prefs.getString("lastGroup", null) ?: return null
    val inGroup = g == "Sve" || g == ch.group || (g == "Omiljeni" && channelKey(ch) in prefs.getStringSet("favorites", emptySet())!!) ||
        (g == "Nedavno" && ch.name in Settings.recent(prefs))
    return g.takeIf { inGroup }
}

/** Runs block on an editor; what it writes under "list" is stored under key. */
fun tvPrefEdit(prefs: SharedPreferences, key: String, block: (SharedPreferences.Editor) -> Unit) {
    prefs.edit().also(block).commit()
    prefs.edit().putStringSet(key, prefs.getStringSet("list", emptySet())).remove("list").apply()
}
