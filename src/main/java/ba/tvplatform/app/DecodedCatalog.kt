/*
 * Bundles the live, film and show lists with their source JSON and a time.
 */
package ba.tvplatform.app

import org.json.JSONObject

internal data class DecodedCatalog(
    val live: List<TvChannel>,
    val films: List<TvChannel>,
    val shows: List<TvChannel>,
    val source: JSONObject,
    val time: Long
)
