/*
 * Orders guide entries by start time, descending, so the latest start sorts first.
 */
package ba.tvplatform.app

import java.util.Comparator

internal class GuideEntryStartComparator : Comparator<GuideEntry> {
    override fun compare(o1: GuideEntry, o2: GuideEntry) =
        compareValues(o2.start, o1.start)
}
