/*
 * Holds one guide programme with start and end times in epoch milliseconds. label() puts a
 * day.month. date from the local calendar before the clock range and appends the title.
 */
package ba.tvplatform.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal data class GuideEntry(
    val start: Long,
    val end: Long,
    val title: String,
    val serverStart: String? = null,
    val archived: Boolean = false
) {
    fun timeLabel() = clockText(start) + "–" + clockText(end)
    fun label() = SimpleDateFormat("dd.MM.", Locale.getDefault()).format(Date(start)) + " " + timeLabel() + " · " + title
}
