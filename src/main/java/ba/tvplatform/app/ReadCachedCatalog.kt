/*
 * Reads and decodes the cached catalog JSON, and returns null if reading or decoding throws
 * anything.
 */
package ba.tvplatform.app

import android.util.AtomicFile

import org.json.JSONObject

internal fun readCachedCatalog(file: AtomicFile): DecodedCatalog? = runCatching {
    decodeCatalog(JSONObject(String(file.readFully(), Charsets.UTF_8)))
}.getOrNull()
