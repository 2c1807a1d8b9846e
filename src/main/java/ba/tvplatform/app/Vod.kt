package ba.tvplatform.app

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Opens a VOD group: the grid starts at its first item and no card is to be refocused. */
internal fun pickCategory(scope: CoroutineScope, vodGroup: MutableState<String>, restoreVod: MutableState<String?>, grid: LazyGridState, group: String) {
    vodGroup.value = group
    restoreVod.value = null
    scope.launch { grid.scrollToItem(0) }
}

/** The films and episodes in progress, newest first. */
internal fun readWatch(prefs: SharedPreferences): List<WatchEntry> = runCatching {
    val a = JSONArray(prefs.getString("watch", "[]")!!)
    List(a.length()) { a.getJSONObject(it).let { o -> WatchEntry(o.getString("key"), o.optString("show"), o.optString("title")) } }
}.getOrElse { emptyList() }

internal fun addWatch(prefs: SharedPreferences, watch: MutableState<List<WatchEntry>>, entry: WatchEntry) {
    watch.value = (listOf(entry) + watch.value.filter { it.key != entry.key }).take(30)
    prefs.edit().putString("watch", JSONArray(watch.value.map { JSONObject().put("key", it.key).put("show", it.show).put("title", it.title) }).toString()).apply()
}
