/*
 * Converts the provider's catalog payload into the catalog JSON the app stores, and reads that
 * stored form back. buildCatalog turns each "live", "films" and "series" object into a TvChannel
 * and writes them out through toJsonArray under "live", "films" and "shows", with a "time" stamp
 * and the mode. decodeCatalog reads only that stored shape back into TvChannel lists.
 * fetchCatalogPayload runs the blocking provider request on the IO dispatcher.
 */
package ba.tvplatform.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Provider catalog payload {"live","films","series"} -> app catalog {"time","mode","live","films","shows"}.
internal fun buildCatalog(payload: JSONObject, mode: String): JSONObject {
    // "live" is required (getJSONArray throws without it). Channels without "num" default to
    // Long.MAX_VALUE and so sort last; the sort is stable, so they keep their payload order among
    // themselves.
    val live = payload.getJSONArray("live").objects().sortedBy { it.optLong("num", Long.MAX_VALUE) }.map {
        TvChannel(it.getString("name"), it.getString("url"), it.groupName(), it.textOf("logo"), it.textOf("epg_id"),
            archiveDays = it.optInt("archive_days"), streamId = it.textOf("stream_id"))
    }
    // A missing "films" or "series" array gives null, which objects() turns into an empty list.
    // "added" is in seconds and becomes milliseconds: 1700000000 gives 1700000000000, and a
    // missing value gives 0.
    val films = payload.optJSONArray("films").objects().map {
        TvChannel(it.getString("name"), it.getString("url"), it.groupName(), it.textOf("poster"),
            streamId = it.textOf("stream_id"), added = it.optLong("added") * 1000)
    }
    val shows = payload.optJSONArray("series").objects().map {
        // Series carry an empty URL and are told apart by seriesId; one without "series_id"
        // throws.
        TvChannel(it.getString("name"), "", it.groupName(), it.textOf("poster"), seriesId = it.getString("series_id"))
    }
    return JSONObject().put("time", System.currentTimeMillis()).put("mode", mode)
        .put("live", live.toJsonArray()).put("films", films.toJsonArray()).put("shows", shows.toJsonArray())
}

// Inverse of buildCatalog; throws JSONException on malformed input.
internal fun decodeCatalog(json: JSONObject): DecodedCatalog {
    // Decoding reads the camelCase keys that toJsonArray writes ("epgId", "streamId"), not the
    // provider's snake_case ones, so it reads only catalogs built here.
    fun list(k: String) = json.getJSONArray(k).objects().map {
        TvChannel(it.getString("name"), it.getString("url"), it.groupName(), it.textOf("logo"), it.textOf("epgId"),
            it.textOf("seriesId"), it.optInt("archiveDays"), it.textOf("streamId"), it.optString("archiveUrl"),
            it.optLong("added"))
    }
    // "time" is required. The whole source object is kept in the result beside the lists.
    return DecodedCatalog(list("live"), list("films"), list("shows"), json, json.getLong("time"))
}

// GET <server>/api/catalog?username=&password=; throws IOException on non-2xx.
internal suspend fun fetchCatalogPayload(profile: JSONObject): JSONObject =
    withContext(Dispatchers.IO) { providerJson(profile, "/api/catalog") }

private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

// Null for missing, JSON null or blank (Android's optString turns JSON null into "null").
internal fun JSONObject.textOf(k: String): String? = if (isNull(k)) null else optString(k).ifBlank { null }

private fun JSONObject.groupName() = textOf("group") ?: "Ostalo"

/**
 * Android's JSONObject.put with a null value leaves the key out, so a null logo or epgId is
 * written as no key, and textOf reads it back as null.
 */
private fun List<TvChannel>.toJsonArray() = JSONArray().also { a ->
    forEach {
        a.put(JSONObject().put("name", it.name).put("url", it.url).put("group", it.group).put("logo", it.logo)
            .put("epgId", it.epgId).put("seriesId", it.seriesId).put("archiveDays", it.archiveDays)
            .put("streamId", it.streamId).put("added", it.added).put("archiveUrl", it.archiveUrl))
    }
}
