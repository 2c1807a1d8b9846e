/*
 * Builds the catalog from the payload and the current mode, writes it atomically as UTF-8 JSON,
 * and returns its decoded form.
 */
package ba.tvplatform.app

import android.util.AtomicFile

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun writeCatalog(
    payload: JSONObject,
    file: AtomicFile,
    mode: MutableState<String>,
): DecodedCatalog {
    val catalog = buildCatalog(payload, mode.value)
    val out = file.startWrite()
    try {
        out.write(catalog.toString().toByteArray(Charsets.UTF_8))
        file.finishWrite(out)
    } catch (error: Exception) {
        // On any exception the partial write is discarded and the error is rethrown, so the
        // previously committed file stays in place.
        file.failWrite(out)
        throw error
    }
    return decodeCatalog(catalog)
}
