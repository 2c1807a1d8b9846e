package ba.tvplatform.app

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts MainActivity against the stub server on a 1280×720 landscape screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    companion object {
        @BeforeClass @JvmStatic fun stub() { StubHost.server }
    }

    @get:Rule val rule = StubHost.rule()

    /** Runs the first frame, whose effects start the app, as a device does before any input. */
    @Before fun firstFrame() = rule.mainClock.advanceTimeByFrame()

    @After fun clearStub() = StubHost.server.clearOverrides()

    fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes(false).isNotEmpty()

    fun until(what: String, ms: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; on screen: ${StubHost.texts(rule)}")
            StubHost.settle(rule, 100)
        }
    }

    fun expect(what: String, cond: Boolean) { if (!cond) fail("$what; on screen: ${StubHost.texts(rule)}") }

    /** Waits for a text in the home list, scrolling the list to it as a user would. */
    fun homeText(text: String) = until("\"$text\" on home") {
        shown(text) || StubHost.scrollTo(rule, hasText(text, substring = true), hasScrollToNodeAction() and hasAnyDescendant(hasText("Nastavi gledati")))
    }

    fun waitText(text: String) = until("\"$text\"") { shown(text) }

    fun click(text: String) {
        waitText(text)
        val exact = rule.onAllNodes(hasText(text)).fetchSemanticsNodes(false).isNotEmpty()
        rule.onAllNodes(hasText(text, substring = !exact)).onFirst().performClick()
        StubHost.settle(rule, 300)
    }

    fun key(code: Int, long: Boolean = false) {
        StubHost.key(rule, code, long)
        StubHost.settle(rule, 300)
    }

    fun playerView() = StubHost.playerView(rule.activity)

    fun playerOf() = playerView()?.player

    /** The URL of the media item the player was handed, if a player view is on screen. */
    fun playing(): String? {
        var url: String? = null
        rule.runOnUiThread { url = playerOf()?.currentMediaItem?.localConfiguration?.uri?.toString() }
        return url
    }

    /** Waits until the player was handed the URL ending in [suffix] and plays it (ready or at its end) with no error shown. */
    fun played(suffix: String) {
        var state = 0
        until("$suffix to play") { rule.runOnUiThread { state = playerOf()?.playbackState ?: 0 }; playing()?.endsWith(suffix) == true && state >= Player.STATE_READY }
        expect("no playback error", !shown("Reprodukcija nije uspjela"))
    }

    val prefs get() = rule.activity.getSharedPreferences("prefs_pl-glavna", 0)
    val device get() = rule.activity.getSharedPreferences("kingtv_device_v3", 0)
}
