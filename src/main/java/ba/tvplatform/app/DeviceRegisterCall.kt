/*
 * Registers the device by POSTing its model and app version as JSON on the IO dispatcher, and
 * returns the parsed reply.
 */
package ba.tvplatform.app

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun deviceRegisterCall(client: OkHttpClient): JSONObject =
    withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("model", Build.MODEL)
            .put("version", "0.7.1")
            .toString()
            .toRequestBody("application/json".toMediaType())
        // Any non-2xx status throws IllegalStateException. A missing body parses as an empty
        // object.
        client.newCall(
            Request.Builder().url("${BuildConfig.PORTAL_BASE_URL}/api/device/register").post(body).build(),
        ).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("Registration")
            JSONObject(r.body?.string() ?: "{}")
        }
    }
