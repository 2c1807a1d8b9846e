// Starts the app under Robolectric against the stub server and performs the steps given in -Dsteps:
// "click:TEXT" (the node with exactly that text, else the first that contains it, scrolled into view), "key:NAME" (e.g. DPAD_DOWN, CHANNEL_UP, BACK), "longkey:NAME", "type:TEXT", "wait:MS",
// "restart" (the app starts again with the same app data), separated by ";". After the start and after each step it prints the texts on screen and writes
// a PNG of the screen into -Dout (default target/screens), and what the player holds, since Robolectric draws no video.
package ba.tvplatform.app

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
class Launcher {
    companion object {
        @BeforeClass @JvmStatic fun stub() { StubHost.server }
    }

    @get:Rule val rule = StubHost.rule()

    @Test fun run() {
        val out = File(System.getProperty("out")?.takeIf { it.isNotBlank() } ?: "target/screens")
        val steps = System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
        rule.runOnUiThread { StubHost.signLikeServedApk(rule.activity) }
        StubHost.settle(rule, 4000)
        report(out, 0, "start")
        steps.forEachIndexed { i, step ->
            val (verb, arg) = step.substringBefore(":") to step.substringAfter(":", "")
            when (verb) {
                "click" -> click(arg)
                "key", "longkey" -> StubHost.key(rule, KeyEvent.keyCodeFromString("KEYCODE_$arg"), verb == "longkey")
                "type" -> rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(arg)
                "wait" -> StubHost.settle(rule, arg.toLong())
                "restart" -> rule.activityRule.scenario.recreate()
                else -> error("unknown step: $step")
            }
            StubHost.settle(rule)
            report(out, i + 1, step)
        }
    }

    /** Like a user: scrolls the list that holds the text into view, then clicks the exact text, else the first that contains it. */
    private fun click(text: String) {
        val any = hasText(text, substring = true)
        if (!StubHost.scrollTo(rule, any)) throw AssertionError("no \"$text\" on screen: ${StubHost.texts(rule)}")
        val exact = rule.onAllNodes(hasText(text)).fetchSemanticsNodes(false).isNotEmpty()
        rule.onAllNodes(if (exact) hasText(text) else any).onFirst().performClick()
    }

    private fun report(out: File, n: Int, step: String) {
        val png = File(out, "step-%02d.png".format(n))
        StubHost.screenshot(rule, png)
        println("== $n: $step -> $png")
        StubHost.texts(rule).forEach { println("   $it") }
        rule.runOnUiThread {
            StubHost.playerView(rule.activity)?.player?.let { p ->
                println("   player: ${listOf("idle", "buffering", "ready", "ended")[p.playbackState - 1]}, ${p.currentMediaItem?.localConfiguration?.uri ?: "no media"}")
            }
        }
    }
}
