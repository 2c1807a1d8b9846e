/*
 * Downloads a logo and decodes it into a Bitmap, scaled down by a power of two so its longest side
 * is about 256 px at most. Results are cached in logoCache by URL, and each load holds a logoSlots
 * permit. Error statuses, failures and images outside 1..4096 px give null.
 */
package ba.tvplatform.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request

internal suspend fun logoBitmapLoader(url: String): Bitmap? =
    logoSlots.withPermit {
        // A cache hit skips the network entirely.
        logoCache.get(url) ?: try {
            logoHttp.newCall(Request.Builder().url(url).build())
                .execute().use { resp ->
                    if (!resp.isSuccessful) return null
                    val source = resp.body?.byteStream() ?: return null
                    val data = source.readNBytesCompat(512*1024)
                    val bounds = BitmapFactory.Options()
                        .apply { inJustDecodeBounds = true }
                    // Decodes only the header to fill outWidth and outHeight without allocating
                    // pixels.
                    BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                    val w = bounds.outWidth
                    val hh = bounds.outHeight
                    // A failed bounds decode leaves a non-positive size, so it is rejected here
                    // too.
                    if (w !in 1..4096 || hh !in 1..4096) return null
                    // Halve the sample size until the longest side fits in 256 px.
                    var sample = 1
                    val largest = maxOf(bounds.outWidth, bounds.outHeight)
                    // For example, 1000 px: 1000 > 256 gives 2, then 500 > 256 gives 4, and 250
                    // stops the loop, so sample is 4.
                    while (largest / sample > 256) sample *= 2
                    val opts = BitmapFactory.Options().apply {
                        inSampleSize = sample
                    }
                    val bmp =
                        BitmapFactory.decodeByteArray(data, 0, data.size, opts)
                    // Only successful decodes are cached, so failed URLs are retried on the next
                    // call.
                    if (bmp != null) logoCache.put(url, bmp)
                    bmp
                }
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation isn't swallowed by the catch-all below.
            throw ce
        } catch (_: Exception) {
            null
        }
    }
