/*
 * Holds one channel's stream details, with defaults for optional fields, and derives a stable key
 * from its URL.
 */
package ba.tvplatform.app

import java.security.MessageDigest

data class TvChannel(
    val name: String,
    val url: String,
    val group: String = "Ostalo",
    val logo: String? = null,
    val epgId: String? = null,
    val seriesId: String? = null,
    val archiveDays: Int = 0,
    val streamId: String? = null,
    val archiveUrl: String = "",
    val added: Long = 0
) {
    // Lowercase hex SHA-256 of the stream URL
    val stableKey: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The UTF-8 bytes of url are hashed, and each byte prints as two hex digits, giving 64
        // characters; under PUBLICATION, concurrent first reads may compute it more than once.
        MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
