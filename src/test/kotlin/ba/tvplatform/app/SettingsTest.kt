/*
 * Drives the settings screens by their visible labels and checks each choice three ways: the value
 * written to the preference stores, the ✓ mark on the chosen option, and its effect on the player,
 * layout, colours and text size. Theme and font scale go to the separate globalPrefs file, read
 * through global; the other choices go to prefs. After each restart the test only waits for
 * results and clicks nothing, so a choice kept only in memory fails it.
 */
package ba.tvplatform.app

import androidx.compose.ui.test.onFirst
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

import org.junit.Test

class SettingsTest : AppTestBase() {
    /**
     * A getter rather than a stored value, so after scenario.recreate() it reads through the new
     * activity. Mode 0 is Context.MODE_PRIVATE.
     */
    private val global get() = rule.activity.getSharedPreferences("globalPrefs", 0)

    @Test fun everyChoiceIsSavedAndShownSelectedAfterARestart() {
        click("POSTAVKE")
        // Each choice is clicked, then its "✓ label" is awaited before the next click, so all six
        // are stored before the assertions below.
        listOf("Zadnji kanal", "10 s", "Zoom", "Do 720p", "Prednost stereo", "+6 dB").forEach { click(it); waitText("✓ $it") }
        click("Izgled")
        listOf("Svijetla", "Veliki", "Velike", "Lijevo").forEach { click(it); waitText("✓ $it") }
        // The labels pair with stored values as the asserts show: "10 s" becomes the string "10",
        // "Zoom" becomes resize 1, "Do 720p" becomes "720" and "+6 dB" becomes the int 600. Under
        // Izgled, "Veliki" becomes a font scale of 1.15, and the theme is stored under its own
        // label.
        assertEquals(true, prefs.getBoolean("autoStart", false))
        assertEquals("10", prefs.getString("autoFull", ""))
        assertEquals(1, prefs.getInt("resize", 0))
        assertEquals("720", prefs.getString("vodQuality", ""))
        assertEquals(true, prefs.getBoolean("preferStereo", false))
        assertEquals(600, prefs.getInt("audioGain", 0))
        assertEquals("Svijetla", global.getString("theme", ""))
        assertEquals(1.15f, global.getFloat("fontScale", 0f))
        assertEquals("large", prefs.getString("posterSize", ""))
        assertEquals("left", prefs.getString("vodLayout", ""))
        rule.activityRule.scenario.recreate()
        click("POSTAVKE")
        listOf("Zadnji kanal", "10 s", "Zoom", "Do 720p", "Prednost stereo", "+6 dB").forEach { waitText("✓ $it") }
        click("Izgled")
        listOf("Svijetla", "Veliki", "Velike", "Lijevo").forEach { waitText("✓ $it") }
    }

    @Test fun autoFullGoesFullScreenAfterTheIdleTimeAndPosterSizeAndLayoutApply() {
        click("POSTAVKE")
        click("5 s")
        click("TV UŽIVO")
        click("6. Kino Plus")
        key(android.view.KeyEvent.KEYCODE_DPAD_LEFT)
        StubHost.settle(rule, 2500)
        expect("not full before 5 s", shown("POSTAVKE"))
        until("full screen after 5 s idle") { !shown("POSTAVKE") }
        key(android.view.KeyEvent.KEYCODE_BACK)
        click("FILMOVI")
        fun bounds(text: String) = rule.onAllNodes(androidx.compose.ui.test.hasText(text)).onFirst().fetchSemanticsNode().boundsInRoot
        val width = bounds("Tihi grad").width
        // With the default layout, "Sve" and "Nedavno dodani" share a top edge, so they sit side
        // by side. After "Lijevo" they share a left edge instead.
        assertEquals(bounds("Sve").top, bounds("Nedavno dodani").top)
        click("POSTAVKE"); click("Izgled"); click("Velike"); click("Lijevo")
        click("FILMOVI")
        waitText("Tihi grad")
        assertTrue(bounds("Tihi grad").width > width)
        assertEquals(bounds("Sve").left, bounds("Nedavno dodani").left)
    }

    @Test fun themeAndFontApplyAtOnce() {
        click("POSTAVKE")
        click("Izgled")
        click("Ponoć")
        // 0xFF000000 is opaque black in ARGB, the value navy must take as soon as this theme is
        // chosen.
        assertEquals(androidx.compose.ui.graphics.Color(0xFF000000), navy)
        // The label is measured again after the click, with no restart, so a taller node shows
        // that the font scale applies at once.
        fun height() = rule.onAllNodes(androidx.compose.ui.test.hasText("Veličina teksta")).onFirst().fetchSemanticsNode().size.height
        val before = height()
        click("Veliki")
        assertTrue(height() > before)
    }

    @Test fun playerSettingsReachThePlayerAndAutoStartPlaysTheLastChannel() {
        click("POSTAVKE")
        // Unlike the first test, these clicks do not wait for ✓ marks; the player assertions below
        // confirm the choices instead.
        listOf("Zadnji kanal", "Puni", "Do 720p", "Prednost stereo").forEach { click(it) }
        click("TV UŽIVO")
        click("6. Kino Plus")
        until("the preview") { playing()?.endsWith("/106.ts") == true }
        var view: PlayerView? = null
        rule.runOnUiThread { view = playerView() }
        // "Puni" maps to RESIZE_MODE_FILL, "Do 720p" to a maximum video height of 720, and
        // "Prednost stereo" to at most 2 audio channels.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view!!.resizeMode)
        assertEquals(720, view!!.player!!.trackSelectionParameters.maxVideoHeight)
        assertEquals(2, view!!.player!!.trackSelectionParameters.maxAudioChannelCount)
        // Nothing is clicked after the restart. With "Zadnji kanal" on, the app must start 106.ts
        // by itself and hide the tab bar.
        rule.activityRule.scenario.recreate()
        until("the last channel full screen") { playing()?.endsWith("/106.ts") == true && !shown("POSTAVKE") }
        assertTrue(shown("6. Kino Plus"))
    }
}
