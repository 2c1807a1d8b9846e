/*
 * UI tests of the home screen: tuning from a channel tile, tuning from a favourite tile, and
 * opening a film from home. Both tests recreate the activity to check that what was written to
 * prefs (recent channels, visits, favourites) is read back on start.
 */
package ba.tvplatform.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTestBase() {
    @Test fun channelTileTunesAndTheRowsRememberIt() {
        homeText("N1 BiH")
        click("N1 BiH")
        until("the player") { playing()?.endsWith("/102.ts") == true }
        waitText("2. N1 BiH")
        assertEquals(listOf("N1 BiH"), Settings.recent(prefs))
        // Visits are keyed by the playing URL, so the count is looked up with that URL.
        assertEquals(1, ChannelVisits.read(prefs).optInt(playing()))
        homeText("BHT 1")
        click("BHT 1")
        until("the player") { playing()?.endsWith("/101.ts") == true }
        expect("only the tuned recent card marked playing", StubHost.texts(rule).filter { it.startsWith("▶") } == listOf("▶ ↺ BHT 1"))
        rule.activityRule.scenario.recreate()
        waitText("Najgledaniji kanali")
        until("N1 BiH in the rows") { StubHost.texts(rule).count { "N1 BiH" in it } >= 2 }
    }

    @Test fun favouriteTileTunesAndLatestFilmOpensOnFilmovi() {
        waitText("BHT 1")
        // The favourite is written straight into prefs and the activity is recreated, so its tile
        // comes from what is read on start rather than from a click.
        prefs.edit().putStringSet("favorites", setOf(TvChannel("Kino Plus", StubHost.server.baseUrl() + "/provider/live/bh1001/king-2024/106.ts").stableKey)).commit()
        rule.activityRule.scenario.recreate()
        waitText("Omiljeni kanali")
        assertTrue(!shown("Dodajte kanale u favorite zvjezdicom."))
        click("Kino Plus")
        until("the player") { playing()?.endsWith("/106.ts") == true }
        click("|EN| Long Road Home (2021)")
        waitText("Domaći filmovi")
        assertTrue(shown("Long Road Home") && shown("Most na Drini") && !shown("Tihi grad") && !shown("Nastavi gledati"))
    }
}
