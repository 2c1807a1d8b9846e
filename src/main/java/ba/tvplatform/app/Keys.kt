package ba.tvplatform.app

import java.util.IdentityHashMap

/** A catalog entry: live channel, film, series or episode. */
typealias CatalogItem = TvChannel

val TvChannel.isSeries: Boolean get() = seriesId != null

val TvChannel.streamUrl: String get() = url

fun channelKey(ch: TvChannel): String = ch.stableKey

/** Stable across restarts: a series by its id, a film or episode by its stream URL. */
fun vodKey(ch: TvChannel): String = if (ch.seriesId != null) "series:${ch.seriesId}" else "vod:${ch.stableKey}"

/** Stays equal when only the stream URL of a channel changes. */
fun tvHistoryKey(ch: TvChannel): String = "${ch.group}|${ch.name}"

/** The channel's number in the catalog, else its position in scope. */
fun numberFor(numbers: IdentityHashMap<TvChannel, Int>, scope: List<TvChannel>, ch: TvChannel): Int =
    numbers[ch] ?: (scope.indexOf(ch) + 1)
