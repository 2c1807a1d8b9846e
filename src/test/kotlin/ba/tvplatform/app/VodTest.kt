/*
 * Walks through films and series: filtering by group, full-screen playback, returning with Back to
 * the same filtered grid or episode list, the watch-history entry written on play, and what
 * survives a tab switch or a restart.
 */
package ba.tvplatform.app

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VodTest : AppTestBase() {
    @Test fun filmPlaysFullScreenAndBackReturnsToItsGroup() {
        click("FILMOVI")
        waitText("Strani filmovi")
        assertTrue(shown("Long Road Home") && shown("Tihi grad"))
        click("Domaći filmovi")
        until("the group's films") { shown("Most na Drini") && !shown("Long Road Home") }
        click("Tihi grad")
        until("full screen film") { playing()?.endsWith("/202.mp4") == true && !shown("POSTAVKE") }
        played("/202.mp4")
        // In full screen the controller starts hidden, and a DPAD_CENTER press shows it.
        rule.runOnUiThread { assertFalse(playerView()!!.isControllerFullyVisible) }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.runOnUiThread { assertTrue(playerView()!!.isControllerFullyVisible) }
        key(KeyEvent.KEYCODE_BACK)
        waitText("POSTAVKE")
        // Back keeps the Domaći filmovi filter. Leaving the tab and returning, below, resets it to
        // all films.
        assertTrue(shown("Tihi grad") && !shown("Long Road Home"))
        assertEquals("Tihi grad", readWatch(prefs).first().title)
        click("SERIJE")
        click("FILMOVI")
        until("all films") { shown("Long Road Home") && shown("Tihi grad") }
        click("POČETNA")
        // The film watched above is offered on the home screen and plays again from there.
        click("Tihi grad")
        until("the film again") { playing()?.endsWith("/202.mp4") == true && !shown("POSTAVKE") }
    }

    @Test fun seriesOpensEpisodesAnEpisodePlaysAndBackRestoresTheGroup() {
        click("FILMOVI")
        click("Domaći filmovi")
        click("SERIJE")
        until("all series") { shown("Sarajevske priče") && shown("Ljeto u Mostaru") }
        click("Humoristične serije")
        until("the group's series") { shown("Sarajevske priče") && !shown("Ljeto u Mostaru") }
        click("Sarajevske priče")
        waitText("S01E02 · Tramvaj")
        assertTrue(shown("S01E01 · Baščaršija") && shown("S01E03 · Ćevabdžinica"))
        click("S01E02 · Tramvaj")
        played("/3202.mp4")
        key(KeyEvent.KEYCODE_BACK)
        waitText("S01E01 · Baščaršija")
        // The history key is "vod:" plus the stableKey of a TvChannel built from the episode URL,
        // with the series id as the group and the episode label as the title.
        assertEquals(WatchEntry("vod:" + TvChannel("", playingUrl("3202")).stableKey, "series:302", "S01E02 · Tramvaj"), readWatch(prefs).first())
        key(KeyEvent.KEYCODE_BACK)
        until("the series grid") { !shown("Baščaršija") && shown("Sarajevske priče") && !shown("Ljeto u Mostaru") }
        rule.activityRule.scenario.recreate()
        // No tab is clicked after the restart, so reaching the series directly shows the app
        // reopened on the series screen. The missing home section label confirms it.
        click("Sarajevske priče")
        waitText("S01E02 · Tramvaj")
        assertFalse(shown("Najgledaniji kanali"))
    }

    /**
     * This has the same shape as the stub's series stream URL, so the key built from it matches
     * the one the app stored.
     */
    private fun playingUrl(id: String) = StubHost.server.baseUrl() + "/provider/series/bh1001/king-2024/$id.mp4"
}
