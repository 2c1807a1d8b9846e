package ba.tvplatform.app

import android.graphics.Bitmap
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient

internal val logoSlots = Semaphore(4)

// Sized in bytes: 1/16 of the heap, at most 32 MiB.
internal val logoCache = object : LruCache<String, Bitmap>(
    (Runtime.getRuntime().maxMemory() / 16).coerceAtMost(32L shl 20).toInt()
) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
}

internal val logoHttp = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS).build()

// Reads up to n bytes (fewer at end of stream); InputStream.readNBytes needs API 33.
internal fun InputStream.readNBytesCompat(n: Int): ByteArray {
    val out = ByteArrayOutputStream(minOf(n, 64 * 1024).coerceAtLeast(0))
    val buf = ByteArray(8192)
    while (out.size() < n) {
        val r = read(buf, 0, minOf(buf.size, n - out.size()))
        if (r < 0) break
        out.write(buf, 0, r)
    }
    return out.toByteArray()
}
