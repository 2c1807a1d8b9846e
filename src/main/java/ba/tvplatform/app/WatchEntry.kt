/*
 * Immutable module-internal record pairing a key with a show and a title.
 */
package ba.tvplatform.app

internal data class WatchEntry(
    val key: String,
    val show: String,
    val title: String
)
