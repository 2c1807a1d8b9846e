/*
 * Talks to the provider's JSON API and turns its answers into TvChannel episodes and GuideEntry
 * programmes. providerJson builds the authenticated URL from a profile and runs a blocking call,
 * and each suspend loader wraps it in Dispatchers.IO. Channel guides pass through a file cache in
 * cacheDir and then into guideMemory, a Compose state map that epgOf reads without suspending.
 * epgOf therefore returns null for a channel until loadChannelGuide has succeeded for its epgId.
 * archiveLink and cleanVod only work on profile fields and names.
 */
package ba.tvplatform.app

import androidx.compose.runtime.mutableStateMapOf
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal val providerHttp = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(60, TimeUnit.SECONDS).build()

internal val guideSlots = Semaphore(2)

// Last loaded guide per epgId, for epgOf; state, so that what shows the programme follows it.
private val guideMemory = mutableStateMapOf<String, List<GuideEntry>>()

/**
 * 30 minutes in milliseconds, 1,800,000.
 */
private const val GUIDE_TTL = 30 * 60_000L

/**
 * URLEncoder form-encodes a space as "+". A literal "+" in the input is already "%2B", so the
 * replace only turns spaces into "%20".
 */
private fun enc(s: String?) = URLEncoder.encode(s.orEmpty(), "UTF-8").replace("+", "%20")

// Accepts the profile itself or a playlist holding it under "profile".
private fun JSONObject.account() = optJSONObject("profile") ?: this

// Blocking GET <server><path>?username=&password= returning the JSON body; IOException on non-2xx.
internal fun providerJson(profile: JSONObject, path: String): JSONObject {
    val p = profile.account()
    val url = (p.optString("server").trimEnd('/') + path + "?username=" + enc(p.optString("username")) +
        "&password=" + enc(p.optString("password"))).toHttpUrlOrNull() ?: throw IOException("Bad server")
    providerHttp.newCall(Request.Builder().url(url).build()).execute().use { r ->
        if (!r.isSuccessful) throw IOException("HTTP " + r.code)
        // The whole body is read into memory; a body that is not a JSON object throws
        // JSONException.
        return JSONObject(r.body!!.string())
    }
}

internal suspend fun loadEpisodes(profile: JSONObject, show: TvChannel): List<TvChannel> = withContext(Dispatchers.IO) {
    // A show without seriesId fails before any request is made. Episodes sort by season, then by
    // episode, and missing numbers count as 0.
    val eps = providerJson(profile, "/api/series/" + enc(show.seriesId ?: throw IOException("No series")))
        .getJSONArray("episodes")
    (0 until eps.length()).map { eps.getJSONObject(it) }
        .sortedWith(compareBy({ it.optInt("season") }, { it.optInt("episode") }))
        .map {
            // Season 1, episode 3, "Pilot" gives "S01E03 · Pilot". Locale.ROOT keeps the digits
            // ASCII whatever the device locale.
            TvChannel(
                "S%02dE%02d · %s".format(Locale.ROOT, it.optInt("season"), it.optInt("episode"), it.optString("name")),
                it.getString("url"), show.group, it.textOf("poster"), streamId = it.textOf("id"),
            )
        }
}

private suspend fun fetchGuide(profile: JSONObject, epgId: String): List<GuideEntry> = withContext(Dispatchers.IO) {
    val a = providerJson(profile, "/api/epg/" + enc(epgId)).getJSONArray("programmes")
    (0 until a.length()).map { a.getJSONObject(it) }.map {
        // Start and end arrive in seconds and are stored in milliseconds.
        GuideEntry(it.getLong("start") * 1000, it.getLong("end") * 1000, it.optString("title"), it.textOf("server_start"))
    }.sortedBy { it.start }
}

// Programmes that ended before now and started within archiveDays days.
internal suspend fun loadArchive(profile: JSONObject, ch: TvChannel): List<GuideEntry> {
    // Without an epgId or with archiveDays 0 the result is empty and no request is made.
    val epg = ch.epgId?.takeIf { it.isNotBlank() && ch.archiveDays > 0 } ?: return emptyList()
    val now = System.currentTimeMillis()
    // archiveDays 3 gives from = now − 259,200,000 ms. Only programmes that have fully ended
    // inside that window are kept.
    val from = now - ch.archiveDays * 86_400_000L
    return fetchGuide(profile, epg).filter { it.end <= now && it.start >= from }.map { it.copy(archived = true) }
}

// <server>/timeshift/<user>/<pass>/<minutes>/<serverStart>/<streamId>.ts
internal fun archiveLink(profile: JSONObject, ch: TvChannel, entry: GuideEntry): String? {
    val p = profile.account()
    val server = p.textOf("server")?.trimEnd('/') ?: return null
    val id = ch.streamId?.takeIf { it.isNotBlank() } ?: return null
    val start = entry.serverStart?.takeIf { it.isNotBlank() } ?: return null
    // The duration is rounded up to whole minutes: 90,001 ms gives (90,001 + 59,999) / 60,000 = 2.
    // A zero or negative span still gives 1.
    val minutes = ((entry.end - entry.start + 59_999) / 60_000).coerceAtLeast(1)
    return "$server/timeshift/${enc(p.optString("username"))}/${enc(p.optString("password"))}/$minutes/$start/$id.ts"
}

// Guide via cacheDir/guide/<epgId>.json: fresh cache (< 30 min) wins, else fetch; stale cache on failure.
internal suspend fun loadChannelGuide(profile: JSONObject, ch: TvChannel?, cacheDir: File): List<GuideEntry> {
    val epg = ch?.epgId?.takeIf { it.isNotBlank() } ?: return emptyList()
    // Characters outside [A-Za-z0-9._-] become "_", so "bbc.one/hd" is cached as
    // "bbc.one_hd.json".
    val file = File(File(cacheDir, "guide"), epg.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")
    // A missing or unreadable cache file counts as no cache.
    val cached = withContext(Dispatchers.IO) { runCatching { readGuide(file) }.getOrNull() }
    val now = System.currentTimeMillis()
    // The cache is fresh only when its age is in [0, 30 min). A stamp in the future, for example
    // after the clock moved back, counts as stale. A failed cache write is ignored.
    val entries = if (cached != null && now - cached.time in 0 until GUIDE_TTL) cached.entries else try {
        fetchGuide(profile, epg).also { e -> withContext(Dispatchers.IO) { runCatching { writeGuide(file, GuideCacheItem(now, e)) } } }
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        // After a failed fetch a stale cache is used if there is one; otherwise the error
        // propagates and guideMemory is left unchanged.
        cached?.entries ?: throw e
    }
    guideMemory[epg] = entries
    return entries
}

/**
 * Cached times are already in milliseconds, so unlike fetchGuide nothing is multiplied here.
 */
private fun readGuide(file: File): GuideCacheItem {
    val j = JSONObject(file.readText())
    val a = j.getJSONArray("entries")
    return GuideCacheItem(j.getLong("time"), (0 until a.length()).map { a.getJSONObject(it) }.map {
        GuideEntry(it.getLong("start"), it.getLong("end"), it.getString("title"), it.textOf("serverStart"))
    })
}

private fun writeGuide(file: File, item: GuideCacheItem) {
    val a = JSONArray()
    item.entries.forEach { a.put(JSONObject().put("start", it.start).put("end", it.end).put("title", it.title).put("serverStart", it.serverStart)) }
    file.parentFile?.mkdirs()
    // The JSON goes to a temporary file first, then is renamed over the cache file. If the rename
    // fails, the old file is deleted and the rename is tried once more.
    val tmp = File(file.path + ".tmp")
    tmp.writeText(JSONObject().put("time", item.time).put("entries", a).toString())
    if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
}

// Programme on air now from the last loaded guide: "HH:mm title" or "HH:mm–HH:mm · title".
internal fun epgOf(ch: TvChannel, compact: Boolean): String? {
    val now = System.currentTimeMillis()
    // A channel without an epgId gives null. The programme on air is the first whose start ≤ now <
    // end.
    val e = guideMemory[ch.epgId ?: return null]?.firstOrNull { now >= it.start && now < it.end } ?: return null
    return if (compact) clockText(e.start) + " " + e.title else e.timeLabel() + " · " + e.title
}

/**
 * Uses the device's default locale and time zone.
 */
internal fun clockText(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

internal fun fmtMediaTime(ms: Long): String = SimpleDateFormat("dd.MM. HH:mm", Locale.getDefault()).format(Date(ms))

/**
 * Strips any run of leading "VOD:" markers and "|XX|" tags of 1–8 characters, in any case and
 * order.
 */
private val vodPrefix = Regex("^\\s*(?:(?:VOD\\s*:|\\|[^|]{1,8}\\|)\\s*)+", RegexOption.IGNORE_CASE)
/**
 * Strips one trailing year from 1900 to 2099 in round or square brackets.
 */
private val vodYear = Regex("\\s*[(\\[]\\s*(?:19|20)\\d\\d\\s*[)\\]]\\s*$")
private val spaces = Regex("\\s+")

// "VOD: |BA| Most na Drini  (2019)" -> "Most na Drini"
internal fun cleanVod(name: String): String =
    name.replace(vodPrefix, "").replace(vodYear, "").replace(spaces, " ").trim().ifEmpty { name.trim() }
