/*
 * Holds four ARGB colours, as Long values, that make up one theme.
 */
package ba.tvplatform.app

internal data class KingPalette(
    val bg: Long, val panel: Long, val focus: Long, val accent: Long
)
