/*
 * Holds one playlist from the device config, with its profile kept as JSON text.
 */
package ba.tvplatform.app

internal data class KingPlaylist(
    val id: String,
    val name: String,
    val profileJson: String,
    val legacy: Boolean
)
