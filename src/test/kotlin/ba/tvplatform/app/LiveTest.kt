/*
 * UI tests of the live TV tab: group filtering, preview then full screen, zapping with keys and by
 * number, playback errors, mute, favourites across a restart, and the panels opened by OK and by
 * touch. openSport is the common start and leaves only the two-channel group listed. Full screen
 * is detected by the POSTAVKE text no longer showing.
 */
package ba.tvplatform.app

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveTest : AppTestBase() {
    private fun openSport() {
        click("TV UŽIVO")
        waitText("Sve  ·  13")
        // Group labels read name, two spaces, a middle dot and the count; with empty prefs the
        // favourite and recent groups count 0.
        listOf("Omiljeni  ·  0", "Nedavno  ·  0", "Vijesti  ·  3", "Sport  ·  2", "Muzika  ·  7").forEach { assertTrue(it, shown(it)) }
        click("Sport  ·  2")
        waitText("4. Arena Sport 1 ◷")
        assertFalse(shown("1. BHT 1"))
    }

    @Test fun groupChannelPreviewFullScreenZapAndBack() {
        openSport()
        click("4. Arena Sport 1")
        played("/104.ts")
        // Moving the activity back to STARTED is expected to clear playWhenReady; it is returned
        // to RESUMED before the next click.
        rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        rule.runOnUiThread { assertFalse(playerOf()!!.playWhenReady) }
        rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        click("4. Arena Sport 1")
        until("full screen") { !shown("POSTAVKE") }
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        until("the next channel") { playing()?.endsWith("/105.ts") == true }
        waitText("5. Arena Sport 2")
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        // CHANNEL_UP on the last channel of the group wraps to its first, so zapping stays inside
        // the group.
        until("wrap to the first of the group") { playing()?.endsWith("/104.ts") == true }
        // Channel 13 is made to fail so that typing 1 then 3 tunes it, and both the error text and
        // the error code stored in device prefs can be checked.
        StubHost.server.setOffline("113")
        key(KeyEvent.KEYCODE_1); key(KeyEvent.KEYCODE_3)
        waitText("Kanal 13…")
        until("channel 13") { playing()?.endsWith("/113.ts") == true }
        until("the playback error") { shown("Reprodukcija nije uspjela (ERROR_CODE_IO_BAD_HTTP_STATUS)") && device.devicePrefsError().startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS") }
        key(KeyEvent.KEYCODE_MUTE)
        assertTrue(prefs.getBoolean(KEY_MUTED, false))
        key(KeyEvent.KEYCODE_BACK)
        waitText("POSTAVKE")
        // BACK has already left full screen, so a further exitFullscreen call is expected to
        // return false.
        assertFalse(rule.activity.exitFullscreen!!.invoke())
    }

    @Test fun tunedChannelsProgrammeShowsUnderThePreviewWhenItsGuideArrives() {
        openSport()
        click("4. Arena Sport 1")
        until("the programme on air under the preview") { StubHost.texts(rule).any { Regex("^\\d\\d:\\d\\d–\\d\\d:\\d\\d · ").containsMatchIn(it) } }
    }

    @Test fun favouriteStarSurvivesARestart() {
        openSport()
        click("☆")
        waitText("Omiljeni  ·  1")
        assertTrue(prefs.getStringSet("favorites", emptySet())!!.size == 1)
        rule.activityRule.scenario.recreate()
        click("TV UŽIVO")
        waitText("Omiljeni  ·  1")
        click("Omiljeni  ·  1")
        waitText("4. Arena Sport 1")
        assertTrue(shown("★"))
    }

    @Test fun okOpensInfoOrSideMenuAndTouchActsAsTheRemote() {
        openSport()
        click("4. Arena Sport 1"); click("4. Arena Sport 1")
        until("full screen") { !shown("POSTAVKE") }
        key(KeyEvent.KEYCODE_DPAD_CENTER, long = true)
        waitText("Informacije")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitText("Arena Sport 1 · arhiva")
        key(KeyEvent.KEYCODE_BACK)
        until("side panel closed") { !shown("· arhiva") }
        fun swipe(dx: Float, dy: Float) {
            rule.runOnUiThread {
                val t = SystemClock.uptimeMillis()
                rule.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400f, 400f, 0))
                rule.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400f + dx, 400f + dy, 0))
            }
            StubHost.settle(rule, 300)
        }
        // A 200-pixel upward swipe acts as channel up. The near-still 5-pixel move that follows is
        // treated as a tap, after which liveOk is expected to be set.
        swipe(0f, -200f)
        until("a swipe up zaps") { playing()?.endsWith("/105.ts") == true }
        swipe(5f, 5f)
        assertTrue(rule.activity.liveOk != null)
        waitText("5. Arena Sport 2")
        assertEquals("Arena Sport 2", prefs.getString("lastChannel", "")!!.let { org.json.JSONObject(it).getString("name") })
    }
}
