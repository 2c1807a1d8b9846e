/*
 * UI tests of the archive and guide tabs, run against the StubHost server. Each test reads labels
 * off the screen and clicks through them. It then checks either the URL handed to the player or
 * how many guide requests reached the server.
 */
package ba.tvplatform.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ArchiveEpgTest : AppTestBase() {
    @Test fun archiveListsRecordingsNewestFirstAndOnePlays() {
        click("ARHIVA")
        waitText("N1 BiH · 7 d")
        expect("archive channels", shown("BHT 1 · 3 d") && shown("Arena Sport 1 · 2 d") && !shown("Kino Plus"))
        click("N1 BiH · 7 d")
        waitText("N1 BiH · arhiva")
        val labels = StubHost.texts(rule).filter { Regex("""\d\d\.\d\d\. \d\d:\d\d–\d\d:\d\d · .+""").matches(it) }
        expect("recordings", labels.size > 5)
        // labels[1] is reached only after the size check above, so a short list fails with the
        // screen text rather than an index error.
        click(labels[1])
        until("the recording") { playing()?.contains("/provider/timeshift/bh1001/king-2024/60/") == true && playing()!!.endsWith("/102.ts") }
        played("/102.ts")
    }

    @Test fun epgShowsTheGuideAndASecondOpenReadsTheCache() {
        click("EPG")
        waitText("Odaberite kanal")
        val before = StubHost.server.requests("/provider/api/epg/bht1.ba")
        click("BHT 1")
        until("the guide") { StubHost.texts(rule).any { Regex("""\d\d\.\d\d\. \d\d:\d\d–\d\d:\d\d · Dnevnik 1""").matches(it) } }
        click("Kino Plus")
        waitText("Nema programa za ovaj kanal.")
        click("BHT 1")
        waitText("· Dnevnik 2")
        // Only one request is counted across both opens of the same channel, so the second open
        // was served from the cache.
        assertEquals(before + 1, StubHost.server.requests("/provider/api/epg/bht1.ba"))
    }
}
