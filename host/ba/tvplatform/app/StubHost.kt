// Host side shared by the launcher and the tests: the stub server, the Robolectric screen and user input.
package ba.tvplatform.app

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.drawToBitmap
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf
import stub.StubServer

object StubHost {
    /** One stub per class loader; the app's base URLs point at it before BuildConfig is loaded. */
    val server: StubServer by lazy {
        StubServer.start(0).also {
            System.setProperty("kingtv.portal", it.baseUrl())
            System.setProperty("kingtv.updates", it.baseUrl())
        }
    }

    /**
     * The rule that starts MainActivity. The rule's default dispatcher resumes the app's coroutines on
     * whatever thread resumes them, so the code after withContext(Dispatchers.IO) ran on IO threads
     * beside the composition on the main thread, and now and then the screen stopped following a
     * state they wrote (the catalog, the playlists, the update). A standard test dispatcher runs them
     * on the main thread as the clock moves, as the main dispatcher does on a device.
     */
    @OptIn(ExperimentalTestApi::class)
    fun rule() = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    /**
     * Scrolls each list on screen from its start a screenful at a time, as a user would, until a node
     * matches [target]; false when none does. (performScrollToNode waits for its scrolls without
     * moving the clock, and the lists scroll in coroutines that now run only as it moves.)
     */
    fun scrollTo(rule: AndroidComposeTestRule<*, *>, target: SemanticsMatcher, lists: SemanticsMatcher = hasScrollToNodeAction()): Boolean {
        fun present() = rule.onAllNodes(target).fetchSemanticsNodes(false).isNotEmpty()
        fun axis(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) ?: node.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange)
        repeat(2) {
            var i = 0
            while (!present() && i < rule.onAllNodes(lists).fetchSemanticsNodes(false).size) {
                val list = rule.onAllNodes(lists)[i++]
                if (axis(list.fetchSemanticsNode())?.value?.invoke() != 0f) {
                    list.performScrollToIndex(0)
                    settle(rule, 300)
                }
                while (!present()) {
                    val node = list.fetchSemanticsNode()
                    val range = axis(node) ?: break
                    if (range.value() >= range.maxValue()) break
                    val vertical = SemanticsProperties.VerticalScrollAxisRange in node.config
                    list.performSemanticsAction(SemanticsActions.ScrollBy) { if (vertical) it(0f, node.size.height.toFloat()) else it(node.size.width.toFloat(), 0f) }
                    settle(rule, 500)
                }
            }
        }
        return present()
    }

    /** Lets the app's coroutines, network answers and the player's loopers move for about ms. */
    fun settle(rule: AndroidComposeTestRule<*, *>, ms: Long = 1500) {
        repeat((ms / 50).toInt()) {
            rule.mainClock.advanceTimeBy(50)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(25)
        }
    }

    fun key(rule: AndroidComposeTestRule<*, *>, code: Int, long: Boolean = false) {
        val activity = rule.activity
        rule.runOnUiThread {
            val t = android.os.SystemClock.uptimeMillis()
            activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
            if (long) activity.dispatchKeyEvent(KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
            activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        }
    }

    /** The texts on screen, in tree order, each once. */
    fun texts(rule: AndroidComposeTestRule<*, *>): List<String> {
        val out = LinkedHashSet<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
        return out.toList()
    }

    /**
     * Host state for the update check: Robolectric cannot read an APK's signatures, so the archive
     * at the download path and the installed package get the served APK's certificates (read
     * with the JDK's jar verification), and installs are allowed.
     */
    fun signLikeServedApk(activity: android.app.Activity) {
        val apk = File("target/stub-apk/release-23.apk")
        val certs = java.util.jar.JarFile(apk).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            jar.getInputStream(entry).use { it.readBytes() }
            entry.codeSigners!!.map { android.content.pm.Signature(it.signerCertPath.certificates[0].encoded) }.toTypedArray()
        }
        val pm = shadowOf(activity.packageManager)
        val info = activity.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)!!.apply { signatures = certs }
        pm.setPackageArchiveInfo(File(activity.cacheDir, "updates/update.apk").path, info)
        pm.getInternalMutablePackageInfo(activity.packageName).signatures = certs
        pm.setCanRequestPackageInstalls(true)
    }

    /** The player view on screen, if any (the preview, full screen or a film). */
    fun playerView(activity: android.app.Activity): PlayerView? {
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)
    }

    fun screenshot(rule: AndroidComposeTestRule<*, *>, file: File) {
        file.parentFile?.mkdirs()
        rule.runOnUiThread {
            file.outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
