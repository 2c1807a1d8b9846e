package ba.tvplatform.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    var touchRemote = false
    var searchEditing = false
    var lastInteraction = 0L

    var foreground by mutableStateOf(false)
    var suspendPlayback: (() -> Unit)? = null
    var closeFullscreen: (() -> Boolean)? = null
    var exitFullscreen: (() -> Boolean)? = null
    var liveKey: ((Int, Int) -> Boolean)? = null
    var liveOk: ((Boolean) -> Unit)? = null
    private var heldLiveOk = false
    private var longLiveOk = false
    private var consumedBack = false
    private var consumedOk = false
    private var remoteTouch = false
    private var touchX = 0f
    private var touchY = 0f
    private val consumedLive = mutableSetOf<Int>()

    /**
     * Either a TV UI mode or the leanback feature is enough to count as a TV.
     */
    fun isTv() = (getResources().configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature("android.software.leanback")

    override fun onResume() {
        super.onResume()
        foreground = true
    }

    override fun onPause() {
        foreground = false
        // Playback is suspended before super.onPause so nothing keeps playing in the background.
        suspendPlayback?.invoke()
        super.onPause()
    }

    private fun remotePress(keyCode: Int) {
        val now = android.os.SystemClock.uptimeMillis()
        // Sends a down/up pair through this activity's own dispatchKeyEvent, so the live and
        // fullscreen hooks see it like a real remote key.
        dispatchKeyEvent(android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, keyCode, 0))
        dispatchKeyEvent(android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_UP, keyCode, 0))
    }

    override fun dispatchTouchEvent(event: android.view.MotionEvent): Boolean {
        when (event.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                lastInteraction = android.os.SystemClock.elapsedRealtime()
                // Touch acts as a remote only when it is enabled and the device isn't a TV.
                remoteTouch = touchRemote && !isTv()
                if (remoteTouch) { touchX = event.x; touchY = event.y }
            }
            android.view.MotionEvent.ACTION_UP -> if (remoteTouch) {
                remoteTouch = false
                val dx = event.x - touchX
                val dy = event.y - touchY
                // A 32dp threshold, e.g. 64px at density 2. Smaller moves count as OK, and larger
                // ones take the direction of the dominant axis.
                val slop = 32 * resources.displayMetrics.density
                val code = if (kotlin.math.max(kotlin.math.abs(dx), kotlin.math.abs(dy)) < slop) android.view.KeyEvent.KEYCODE_DPAD_CENTER
                else if (kotlin.math.abs(dx) > kotlin.math.abs(dy))
                    if (dx > 0f) android.view.KeyEvent.KEYCODE_DPAD_RIGHT else android.view.KeyEvent.KEYCODE_DPAD_LEFT
                else if (dy > 0f) android.view.KeyEvent.KEYCODE_DPAD_DOWN else android.view.KeyEvent.KEYCODE_DPAD_UP
                remotePress(code)
                return true
            }
            android.view.MotionEvent.ACTION_CANCEL -> if (remoteTouch) {
                remoteTouch = false
                return true
            }
        }
        // While a remote gesture is active, move events never reach the UI underneath.
        if (remoteTouch) return true
        return super.dispatchTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        if (event.action == android.view.KeyEvent.ACTION_DOWN) lastInteraction = android.os.SystemClock.elapsedRealtime()
        // This still matches the UP if liveOk is cleared mid-press, because heldLiveOk stays set.
        if (event.keyCode in listOf(android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER, android.view.KeyEvent.KEYCODE_BUTTON_A) && (heldLiveOk || liveOk != null)) {
            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                if (!heldLiveOk) { heldLiveOk = true; longLiveOk = false }
                else if (!longLiveOk && (event.isLongPress || event.repeatCount > 0)) {
                    longLiveOk = true
                    liveOk?.invoke(true)
                }
                return true
            }
            if (event.action == android.view.KeyEvent.ACTION_UP && heldLiveOk) {
                heldLiveOk = false
                if (!longLiveOk && !event.isCanceled) liveOk?.invoke(false)
                longLiveOk = false
                return true
            }
        }
        // When liveKey consumed a key's DOWN, its UP is swallowed too, so other handlers never see
        // half a pair.
        if (event.action == android.view.KeyEvent.ACTION_UP && consumedLive.remove(event.keyCode)) return true
        if (event.action == android.view.KeyEvent.ACTION_DOWN && liveKey?.invoke(event.keyCode, event.repeatCount) == true) {
            consumedLive += event.keyCode
            return true
        }
        if (event.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // exitFullscreen is asked only on the first BACK down. Its answer decides whether the
            // rest of the press, including UP, is swallowed.
            if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) consumedBack = exitFullscreen?.invoke() == true
            if (consumedBack) {
                if (event.action == android.view.KeyEvent.ACTION_UP) consumedBack = false
                return true
            }
        }
        val ok = event.keyCode in listOf(android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER, android.view.KeyEvent.KEYCODE_BUTTON_A)
        // This mirrors the BACK handling, but for the OK keys and closeFullscreen.
        if (ok && event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) consumedOk = closeFullscreen?.invoke() == true
        if (ok && consumedOk) {
            if (event.action == android.view.KeyEvent.ACTION_UP) consumedOk = false
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            BaTvTheme { BaTvApp() }
        }
    }
}
