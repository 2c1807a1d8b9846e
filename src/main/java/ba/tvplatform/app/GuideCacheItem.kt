/*
 * Pairs a time value with a list of guide entries.
 */
package ba.tvplatform.app

internal data class GuideCacheItem(val time: Long, val entries: List<GuideEntry>)
