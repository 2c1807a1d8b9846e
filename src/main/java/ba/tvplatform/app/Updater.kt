/*
 * Checks an update feed on first composition and then hourly, picks either the stable release or a
 * newer per-device beta release, and offers an install dialog when the chosen versionCode exceeds
 * 22. UpdateCheckButton bumps a shared counter that UpdateGate reads, which restarts the check
 * loop and reports the result even when nothing is new. On confirmation the APK is streamed into
 * the cache directory while being hashed. It is then checked against the metadata's SHA-256,
 * package name, versionCode and signing certificates before going to the system installer through
 * a FileProvider URI.
 */
package ba.tvplatform.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Redirects are not followed, so downloads only come from the checked URLs.
private val updateClient = OkHttpClient.Builder().callTimeout(180, TimeUnit.SECONDS).followRedirects(false).build()

/**
 * Each increment is one manual check request; 0 means none yet, which keeps automatic checks
 * silent.
 */
private val updateTrigger = mutableIntStateOf(0)

@Composable
fun UpdateCheckButton() { Button(onClick = { updateTrigger.intValue++ }) { Text("Provjeri ažuriranje") } }

/**
 * Content is composed only while no mandatory release is pending.
 */
@Composable
fun UpdateGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    var release by remember { mutableStateOf<JSONObject?>(null) }
    // Postponed versionCode; the dialog stays hidden only while the pending code equals it, so a
    // newer release shows again.
    var dismissedVersion by remember { mutableIntStateOf(0) }
    // True during a download; disables both buttons and blocks dismissal.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Notice shown only for manual checks; blank means no notice dialog.
    var noticeText by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Reading the counter here makes a button press recompose and change the LaunchedEffect key,
    // cancelling the running loop and checking at once.
    val requestedCheck = updateTrigger.intValue
    // Presses made before this gate was composed (before a recreated activity) are not its checks.
    val earlierChecks = remember { requestedCheck }
    LaunchedEffect(requestedCheck) {
        // Only the first pass after a press is manual; the hourly passes after it count as automatic.
        var requestedCheck = requestedCheck - earlierChecks
        while (true) {
            try {
                // Network and preference work runs on IO; any exception inside reaches the generic
                // catch below.
                val metadata = withContext(Dispatchers.IO) {
                    val general = updateClient.newCall(
                        Request.Builder()
                            .url("${BuildConfig.UPDATE_BASE_URL}/downloads/update.json")
                            .header("Cache-Control", "no-cache")
                            .build(),
                    ).execute().use {
                        // A non-2xx stable response aborts the whole check instead of falling back
                        // to beta.
                        if (!it.isSuccessful) error("HTTP")
                        JSONObject(it.body!!.string())
                    }
                    // Stable publication remains primary. Beta can only become the
                    // newer secondary candidate. A newer stable release always wins,
                    // including for eligible beta installations.
                    if (general.optBoolean("mandatory") && general.optInt("versionCode") > 22) {
                        // A mandatory stable release above 22 is used without requesting beta
                        // metadata.
                        general
                    } else {
                        // Missing credentials become empty strings, which fail the checks below.
                        val store = context.getSharedPreferences("kingtv_device_v3", 0)
                        val registrationId = store.getString("id", "").orEmpty()
                        val token = store.getString("token", "").orEmpty()
                        // Beta is requested only for a 36-character hex-and-dash id with a
                        // non-blank token.
                        val beta = if (
                            registrationId.matches(Regex("[0-9a-fA-F-]{36}")) && token.isNotBlank()
                        ) {
                            try {
                                updateClient.newCall(
                                    Request.Builder()
                                        .url("${BuildConfig.UPDATE_BASE_URL}/api/device/beta/$registrationId")
                                        .header("Authorization", "Bearer $token")
                                        .build(),
                                ).execute().use { if (it.isSuccessful) JSONObject(it.body!!.string()) else null }
                            } catch (error: CancellationException) {
                                // Cancellation is rethrown so restarts stop this work; other beta
                                // failures just mean no beta candidate.
                                throw error
                            } catch (_: Exception) {
                                null
                            }
                        } else {
                            null
                        }
                        // Beta wins only with a strictly higher versionCode: beta 25 over stable
                        // 24 picks beta, equal codes keep stable.
                        if (beta != null && beta.optInt("versionCode") > general.optInt("versionCode")) beta else general
                    }
                }
                // getInt throws on a missing versionCode, which lands in the failure branch; 23
                // counts as an update, 22 does not.
                val hasUpdate = metadata.getInt("versionCode") > 22
                release = if (hasUpdate) metadata else null
                // Only manual checks reset the postponed version and post a notice, so hourly runs
                // never interrupt.
                if (requestedCheck > 0) {
                    dismissedVersion = 0
                    if (!hasUpdate) noticeText = "Imate najnoviju verziju."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Automatic failures are silent and leave the previous release in place.
                if (requestedCheck > 0) noticeText = "Provjera nadogradnje nije uspjela."
            }
            requestedCheck = 0
            // The next check waits an hour unless a button press restarts the effect sooner.
            delay(60 * 60 * 1000L)
        }
    }
    val pending = release
    // A missing or false flag makes the release optional.
    val mandatory = pending?.optBoolean("mandatory", false) == true
    // Hiding content leaves the update dialog as the only way forward.
    if (!mandatory) content()
    if (noticeText.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { noticeText = "" },
            confirmButton = { TextButton(onClick = { noticeText = "" }) { Text("U redu") } },
            title = { Text("Nadogradnja") },
            text = { Text(noticeText) },
        )
    }
    // Shown when mandatory or when its versionCode differs from the postponed one; mandatory
    // dialogs ignore outside dismissal.
    if (pending != null && (mandatory || dismissedVersion != pending.optInt("versionCode"))) AlertDialog(
        onDismissRequest = { if (!mandatory && !busy) dismissedVersion = pending.optInt("versionCode") },
        title = { Text("KING TV ${pending.optString("versionName")}") },
        text = { Text(pending.optString("notes") + "\n" + message) },
        confirmButton = { Button(enabled = !busy, onClick = {
            if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
                // On API 26+ without install permission, the press opens this package's settings
                // screen and a second press is needed to download.
                try {
                    context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                    message = "Dopustite instaliranje pa ponovno pritisnite Ažuriraj."
                } catch (_: Exception) { message = "Dopustite instaliranje iz postavki uređaja." }
            } else {
                // busy is set before launching so a repeated press cannot start a parallel
                // download.
                busy = true; message = "Preuzimanje…"
                scope.launch {
                    try {
                        val file = withContext(Dispatchers.IO) {
                            val url = pending.getString("url")
                            val store = context.getSharedPreferences("kingtv_device_v3", 0)
                            val registrationId = store.getString("id", "").orEmpty()
                            val token = store.getString("token", "").orEmpty()
                            // A beta URL must match this device's id and the release's versionCode
                            // exactly; any other URL must be a stable download path with a numeric
                            // release name.
                            val betaUrl =
                                registrationId.matches(Regex("[0-9a-fA-F-]{36}")) &&
                                    url == "${BuildConfig.UPDATE_BASE_URL}/api/device/beta/$registrationId/apk/${pending.getInt("versionCode")}"
                            require(betaUrl || url.matches(Regex(Regex.escape(BuildConfig.UPDATE_BASE_URL) + "/downloads/release-[0-9]+[.]apk")))
                            // Beta downloads need the bearer token; stable downloads send no
                            // credentials.
                            require(!betaUrl || token.isNotBlank())
                            val request = Request.Builder().url(url)
                            if (betaUrl) request.header("Authorization", "Bearer $token")
                            // Every download overwrites the same file under cacheDir/updates.
                            val directory = File(context.cacheDir, "updates").also { it.mkdirs() }
                            val destination = File(directory, "update.apk")
                            val digest = MessageDigest.getInstance("SHA-256")
                            updateClient.newCall(request.build()).execute().use { response ->
                                require(response.isSuccessful)
                                response.body!!.byteStream().use { input ->
                                    FileOutputStream(destination).use { output ->
                                        val buffer = ByteArray(65536); var total = 0L
                                        // Bytes are hashed as they are written, so the file is not
                                        // read twice; read returns -1 at the end.
                                        while (true) {
                                            val read = input.read(buffer); if (read < 0) break
                                            // More than 200 MiB (209715200 bytes) throws
                                            // mid-stream, leaving a partial file that is never
                                            // installed.
                                            total += read; require(total <= 200 * 1024 * 1024)
                                            digest.update(buffer, 0, read); output.write(buffer, 0, read)
                                        }
                                    }
                                }
                            }
                            // The lowercase hex digest is compared case-insensitively with the
                            // metadata's sha256.
                            require(
                                digest.digest().joinToString("") { "%02x".format(it) }
                                    .equals(pending.getString("sha256"), true),
                            )
                            val packageManager = context.packageManager
                            // A file the package manager cannot parse as an archive is rejected.
                            val archive = packageManager.getPackageArchiveInfo(
                                destination.path,
                                PackageManager.GET_SIGNATURES,
                            ) ?: error("APK")
                            val current = packageManager.getPackageInfo(
                                context.packageName,
                                PackageManager.GET_SIGNATURES,
                            )
                            // The archive must have this app's package name, exactly the announced
                            // versionCode and the same signing certificate set as the installed
                            // app.
                            require(
                                archive.packageName == context.packageName &&
                                    archive.versionCode == pending.getInt("versionCode") &&
                                    archive.signatures!!.toSet() == current.signatures!!.toSet(),
                            )
                            destination
                        }
                        // Read permission on the content URI is granted to the installer activity,
                        // and the user still confirms there.
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        ); message = "Potvrdite instalaciju."
                    } catch (error: CancellationException) {
                        // Cancellation propagates; other failures show a retry message, and
                        // finally always clears busy.
                        throw error
                    } catch (_: Exception) { message = "Nadogradnja nije uspjela. Pokušajte ponovno." }
                    finally { busy = false }
                }
            }
        }) { Text(if (busy) "Preuzimanje…" else "Ažuriraj") } },
        dismissButton = { if (!mandatory) TextButton(onClick = { dismissedVersion = pending.optInt("versionCode") }, enabled = !busy) { Text("Kasnije") } },
    )
}
