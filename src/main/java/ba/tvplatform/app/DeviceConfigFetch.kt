/*
 * Fetches this device's config from the portal on the IO dispatcher and returns the HTTP status
 * code with the body text. The request reports the app version, SDK level, total RAM and the
 * stored playback error as headers.
 */
package ba.tvplatform.app

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun deviceConfigFetch(client: OkHttpClient, id: String?, token: String?, context: Context, prefs: SharedPreferences?): Pair<Int, String> =
    withContext(Dispatchers.IO) {
        val am =
            context.getSystemService(Context.ACTIVITY_SERVICE) as
                ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Total RAM in whole mebibytes, e.g. 2147483648 bytes gives "2048".
        val ramMb = (mi.totalMem / (1024L * 1024L)).toString()
        // prefs must be non-null or the !! throws. Non-2xx codes are returned rather than thrown,
        // and a missing body becomes "{}".
        client.newCall(
            Request.Builder().url("${BuildConfig.PORTAL_BASE_URL}/api/device/config/$id")
                .header("Authorization", "Bearer $token")
                .header("X-App-Version", "0.7.1")
                .header("X-Android-SDK", Build.VERSION.SDK_INT.toString())
                .header("X-RAM-MB", ramMb)
                .header("X-Playback-Error", prefs!!.devicePrefsError()).build(),
        ).execute().use { r -> r.code to (r.body?.string() ?: "{}") }
    }
