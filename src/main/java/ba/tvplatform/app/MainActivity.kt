/*
 * Hosts a Compose TV client and adapts input to it. Touches on non-TV devices become D-pad presses
 * while in remote mode. Keys pass through callback hooks that BaTvApp installs on the activity:
 * held OK, live keys, Back and OK, in that order. BaTvApp keeps all screen state in remembered
 * states, registers the device and polls its config in a loop, and loads the active playlist's
 * catalog from cache and then from the provider. It drives one ExoPlayer from a single derived URL
 * and picks the screen from the tab and fullscreen flags. Theme colours are getters over a global
 * palette state, so a palette change recolours every reader.
 */
package ba.tvplatform.app

import android.graphics.Bitmap
import android.media.audiofx.LoudnessEnhancer
import android.os.Bundle
import android.os.SystemClock
import android.util.AtomicFile
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Keys are routed in a fixed order: an OK held for live fullscreen, then liveKey, then Back
 * through exitFullscreen, then OK through closeFullscreen, and only then the default dispatch.
 */
class MainActivity : ComponentActivity() {
    /**
     * BaTvApp's SideEffect sets this to the fullscreen flag. On devices that are not TVs it turns
     * touch gestures into remote presses.
     */
    var touchRemote = false
    /**
     * True while the search field is focused. liveKey then declines every key, so digits and
     * arrows reach the text field.
     */
    var searchEditing = false
    /**
     * Holds the elapsedRealtime of the last touch-down or key-down. The auto-fullscreen loop
     * measures idle time from it.
     */
    var lastInteraction = 0L

    /**
     * This is Compose state, so the effect keyed on it restarts on each resume and can restart
     * playback.
     */
    var foreground by mutableStateOf(false)
    /**
     * BaTvApp's DisposableEffect installs these hooks; while a hook is null the activity falls
     * through to default handling.
     */
    var suspendPlayback: (() -> Unit)? = null
    var closeFullscreen: (() -> Boolean)? = null
    var exitFullscreen: (() -> Boolean)? = null
    /**
     * Receives the key code and repeat count. Returning true consumes the down, and the matching
     * up is then swallowed through consumedLive.
     */
    var liveKey: ((Int, Int) -> Boolean)? = null
    /**
     * Called with false for a short OK press and with true once for a long press. SideEffect sets
     * it only in live fullscreen outside the archive panel.
     */
    var liveOk: ((Boolean) -> Unit)? = null
    /**
     * True from the first OK down to its up. It keeps the up routed to the long/short logic even
     * if liveOk became null in between.
     */
    private var heldLiveOk = false
    /**
     * Set once the long press has fired, so the release does not also report a short press.
     */
    private var longLiveOk = false
    /**
     * These remember that a down was consumed, so its repeats and its up are consumed too.
     */
    private var consumedBack = false
    private var consumedOk = false
    /**
     * True for a gesture that began in remote mode; every later event of that gesture is
     * swallowed.
     */
    private var remoteTouch = false
    private var touchX = 0f
    private var touchY = 0f
    /**
     * Holds key codes whose down liveKey consumed; each entry swallows exactly one up.
     */
    private val consumedLive = mutableSetOf<Int>()

    /**
     * A device counts as a TV either by its UI mode type or by having the leanback feature.
     */
    fun isTv() = (getResources().configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature("android.software.leanback")

    override fun onResume() {
        super.onResume()
        foreground = true
    }

    /**
     * foreground goes false first so the next onResume flips it back and retriggers the resume
     * effect; suspendPlayback then pauses the player.
     */
    override fun onPause() {
        foreground = false
        suspendPlayback?.invoke()
        super.onPause()
    }

    /**
     * Synthesises a down and an up with the same timestamp through dispatchKeyEvent, so they take
     * the same routing as real remote keys.
     */
    private fun remotePress(keyCode: Int) {
        val now = android.os.SystemClock.uptimeMillis()
        dispatchKeyEvent(android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, keyCode, 0))
        dispatchKeyEvent(android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_UP, keyCode, 0))
    }

    /**
     * In remote mode one gesture becomes one key press on release. A tap maps to DPAD_CENTER and a
     * swipe maps to the arrow of its dominant axis.
     */
    override fun dispatchTouchEvent(event: android.view.MotionEvent): Boolean {
        when (event.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                lastInteraction = android.os.SystemClock.elapsedRealtime()
                // Remote mode is decided once, at touch-down, and never applies on a TV.
                remoteTouch = touchRemote && !isTv()
                if (remoteTouch) { touchX = event.x; touchY = event.y }
            }
            android.view.MotionEvent.ACTION_UP -> if (remoteTouch) {
                remoteTouch = false
                val dx = event.x - touchX
                val dy = event.y - touchY
                // The slop is 32 dp converted to pixels; at density 2 it is 64 px.
                val slop = 32 * resources.displayMetrics.density
                // Movement under the slop on both axes is a tap. Otherwise the larger axis wins
                // and ties go vertical. Example at density 2: dx=100, dy=-40 gives 100 ≥ 64 and
                // |dx|>|dy| with dx>0, so DPAD_RIGHT.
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
        // Moves of a remote gesture are swallowed, so underlying views see neither scrolling nor
        // clicks.
        if (remoteTouch) return true
        return super.dispatchTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Only downs count as interaction, so key-ups and repeats' ups do not reset idle time
        // twice.
        if (event.action == android.view.KeyEvent.ACTION_DOWN) lastInteraction = android.os.SystemClock.elapsedRealtime()
        // The four OK keys are claimed while liveOk is set or while an OK hold is already in
        // progress.
        if (event.keyCode in listOf(android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER, android.view.KeyEvent.KEYCODE_BUTTON_A) && (heldLiveOk || liveOk != null)) {
            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                // The first down only arms the hold; the choice between short and long waits for a
                // repeat or the release.
                if (!heldLiveOk) { heldLiveOk = true; longLiveOk = false }
                else if (!longLiveOk && (event.isLongPress || event.repeatCount > 0)) {
                    longLiveOk = true
                    liveOk?.invoke(true)
                }
                return true
            }
            if (event.action == android.view.KeyEvent.ACTION_UP && heldLiveOk) {
                heldLiveOk = false
                // A plain down then up gives liveOk(false). A canceled up or one after a long
                // press reports nothing.
                if (!longLiveOk && !event.isCanceled) liveOk?.invoke(false)
                longLiveOk = false
                return true
            }
        }
        // remove is true only for a code recorded at its down, so each consumed down suppresses
        // one up.
        if (event.action == android.view.KeyEvent.ACTION_UP && consumedLive.remove(event.keyCode)) return true
        // Repeated downs reach liveKey too, so holding an arrow in live fullscreen zaps once per
        // repeat.
        if (event.action == android.view.KeyEvent.ACTION_DOWN && liveKey?.invoke(event.keyCode, event.repeatCount) == true) {
            consumedLive += event.keyCode
            return true
        }
        if (event.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // exitFullscreen is asked only on the first down. Its answer also covers the repeats
            // and the up of that press.
            if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) consumedBack = exitFullscreen?.invoke() == true
            if (consumedBack) {
                // Cleared on the up so the next Back press asks again.
                if (event.action == android.view.KeyEvent.ACTION_UP) consumedBack = false
                return true
            }
        }
        val ok = event.keyCode in listOf(android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER, android.view.KeyEvent.KEYCODE_BUTTON_A)
        // OK uses the same first-down pattern with closeFullscreen. It is reached only when the
        // live OK branch above did not claim the key.
        if (ok && event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) consumedOk = closeFullscreen?.invoke() == true
        if (ok && consumedOk) {
            if (event.action == android.view.KeyEvent.ACTION_UP) consumedOk = false
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible, for example
        // during playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            BaTvTheme { BaTvApp() }
        }
    }
}

// Theme: colours read the palette state, so setPalette recolours at once.
internal val palettes: Map<String, KingPalette> = linkedMapOf(
    "Tamna" to KingPalette(0xFF0B1426, 0xFF1A2A47, 0xFFFFC83D, 0xFF3D8BFF),
    "Ponoć" to KingPalette(0xFF000000, 0xFF202020, 0xFF00E5FF, 0xFFB388FF),
    "Svijetla" to KingPalette(0xFFEEF2F7, 0xFFCBD6E4, 0xFFFF8F00, 0xFF1255C4),
)
/**
 * Global state outside any composition. It starts with the "Tamna" palette, and getValue would
 * throw if that key were missing.
 */
private val palette = mutableStateOf(palettes.getValue("Tamna"))
/**
 * Multiplier applied on top of the system font scale in BaTvTheme.
 */
private val kingFont = mutableFloatStateOf(1f)

internal fun setPalette(p: KingPalette) { palette.value = p }
fun setKingFont(scale: Float) { kingFont.floatValue = scale }

/**
 * A background luminance above 0.5 selects the light scheme and dark text. The near-white
 * background of the third palette is light; the other two are dark.
 */
private val light get() = Color(palette.value.bg).luminance() > 0.5f
val TextMain: Color get() = if (light) Color(0xFF101418) else Color(0xFFF2F4F8)
val TextMuted: Color get() = if (light) Color(0xFF4A5260) else Color(0xFFA9B1C0)
/**
 * Each getter rebuilds the Color from palette state on every read, so composables that read it
 * recompose when setPalette runs.
 */
val blue: Color get() = Color(palette.value.accent)
val navy: Color get() = Color(palette.value.bg)
val panel2: Color get() = Color(palette.value.panel)
private val focusColor: Color get() = Color(palette.value.focus)

@Composable
fun BaTvTheme(content: @Composable () -> Unit) {
    val d = LocalDensity.current
    // Material colours are derived from the same palette, with the light or dark base chosen by
    // background luminance.
    val colors = if (light) lightColorScheme(primary = blue, background = navy, surface = panel2) else darkColorScheme(primary = blue, background = navy, surface = panel2)
    MaterialTheme(colorScheme = colors) {
        // Only fontScale is multiplied, so sp text scales and dp sizes do not. For example, system
        // 1.0 × kingFont 1.2 gives text 20% larger.
        CompositionLocalProvider(LocalDensity provides Density(d.density, d.fontScale * kingFont.floatValue), LocalContentColor provides TextMain) {
            Box(Modifier.fillMaxSize().background(navy)) { content() }
        }
    }
}

/** A focusable tile; selected and focused look different. */
@Composable
fun Tile(text: String, selected: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The interaction source is shared with clickable so focus can be observed. The indication is
    // null, so the background colour is the only focus cue.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Focus wins over selection in the background colour; text turns black on the focus colour.
    Box(
        modifier.padding(2.dp)
            .background(if (focused) focusColor else if (selected) blue else panel2, RoundedCornerShape(6.dp))
            .clickable(source, null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) { Text(text, color = if (focused) Color.Black else TextMain, fontSize = 15.sp, maxLines = 2) }
}

@Composable
fun HomeTile(text: String, onClick: () -> Unit) {
    // The icon is chosen by the exact label text; any other label gets the home icon.
    val icon = when (text) { "TV UŽIVO" -> R.drawable.kt_tv; "FILMOVI" -> R.drawable.kt_movie; "SERIJE" -> R.drawable.kt_series; else -> R.drawable.kt_home }
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Column(
        Modifier.fillMaxWidth().padding(4.dp).background(if (focused) focusColor else panel2, RoundedCornerShape(8.dp))
            .clickable(source, null, onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(icon), null, Modifier.size(32.dp))
        Text(text, color = if (focused) Color.Black else TextMain, fontWeight = FontWeight.Bold)
    }
}

/** The channel's logo (or a poster) from logoBitmapLoader, a plain panel while there is none. */
@Composable
fun Logo(ch: TvChannel, modifier: Modifier = Modifier.size(56.dp, 36.dp)) {
    // produceState starts at null, so the plain panel shows while loading. It is keyed on ch.logo,
    // so a new logo restarts the load, and decoding runs on the IO dispatcher. A null logo stays
    // null.
    val bitmap by produceState<Bitmap?>(null, ch.logo) { value = ch.logo?.let { withContext(Dispatchers.IO) { logoBitmapLoader(it) } } }
    Box(modifier.background(panel2, RoundedCornerShape(4.dp))) {
        bitmap?.let { Image(it.asImageBitmap(), ch.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
    }
}

@Composable
fun MediaCard(ch: TvChannel, widthModifier: Modifier, cardContentHeight: Dp, title: String = ch.name, sub: String? = null, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Column(widthModifier.padding(4.dp).background(if (focused) focusColor else panel2, RoundedCornerShape(6.dp)).clickable(source, null, onClick = onClick).padding(4.dp)) {
        Logo(ch, Modifier.fillMaxWidth().height(cardContentHeight))
        Text(title, color = if (focused) Color.Black else TextMain, fontSize = 13.sp, maxLines = 2)
        if (sub != null) Text(sub, color = if (focused) Color.Black else TextMuted, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
fun BrowseTile(label: String, sub: String?, imageUrl: String?, isRootChild: Boolean = false, onClick: () -> Unit, focusId: String) =
    MediaCard(TvChannel(label, "", logo = imageUrl), Modifier.width(150.dp).testTag(focusId), 84.dp, if (isRootChild) "▶ $label" else label, sub, onClick)

@Composable
fun HeartBadge(fid: String) = Text("♥", Modifier.testTag(fid).padding(8.dp), color = focusColor, fontSize = 12.sp)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TvChannelCard(ch: TvChannel, isPlaying: Boolean, isMuted: Boolean, side: String?, archived: Boolean, archivePdt: String?, epg: String?, visits: String?, history: Boolean, focusId: String, onClick: () -> Unit, onLongClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Column(
        Modifier.width(170.dp).padding(4.dp).testTag(focusId).background(if (focused) focusColor else panel2, RoundedCornerShape(6.dp))
            .combinedClickable(source, null, onLongClick = onLongClick, onClick = onClick).padding(6.dp),
    ) {
        Logo(ch, Modifier.fillMaxWidth().height(48.dp))
        // Marks come in a fixed order before the name: playing, muted, archived, history. For
        // example, a playing archived channel shows "▶ ◷ name".
        val marks = listOfNotNull("▶".takeIf { isPlaying }, "🔇".takeIf { isMuted }, "◷".takeIf { archived }, "↺".takeIf { history }, ch.name)
        Text(marks.joinToString(" "), color = if (focused) Color.Black else TextMain, maxLines = 1)
        // Null parts and a blank side are dropped and visits gets a × suffix. For example,
        // archivePdt=null, epg="News", visits="3" gives "News · 3×".
        val sub = listOfNotNull(archivePdt, epg, side?.takeIf { it.isNotBlank() }, visits?.let { "$it×" }).joinToString(" · ")
        if (sub.isNotBlank()) Text(sub, color = if (focused) Color.Black else TextMuted, fontSize = 11.sp, maxLines = 2)
    }
}

@Composable
fun SettingsChoice(title: String, options: List<Pair<String, String>>, selected: String, note: String? = null, onChosen: (String) -> Unit) {
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(title, color = TextMain, fontWeight = FontWeight.Bold)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            options.forEach { (key, label) -> Tile(if (key == selected) "✓ $label" else label, key == selected) { onChosen(key) } }
        }
        if (note != null) Text(note, color = TextMuted, fontSize = 12.sp)
    }
}

/** Stable ids of the cards and their badges, used as their test tags. */
fun cardFid(tab: String, group: String, search: String, url: String) = "card|$tab|$group|$search|$url"
/**
 * The heart id differs from cardFid only in its prefix, so a card and its heart never share a test
 * tag.
 */
fun favoriteHeartFid(tab: String, group: String, search: String, url: String) = "heart|$tab|$group|$search|$url"

/**
 * Any failure yields an empty list rather than a partial one. That includes a null body via !!,
 * bad JSON, a missing "playlists" array, or an item without "id". A missing name becomes an empty
 * string and a missing profile becomes "{}".
 */
internal fun parsePlaylists(body: String?): List<KingPlaylist> = runCatching {
    val a = JSONObject(body!!).getJSONArray("playlists")
    List(a.length()) { i -> a.getJSONObject(i).let { KingPlaylist(it.getString("id"), it.optString("name"), it.optJSONObject("profile")?.toString() ?: "{}", it.optBoolean("legacy")) } }
}.getOrElse { emptyList() }

/**
 * These labels double as tab keys; the rest of the UI compares tab.value against the same strings.
 */
private val tabs = listOf("POČETNA", "TV UŽIVO", "FILMOVI", "SERIJE", "ARHIVA", "EPG", "POSTAVKE")
/**
 * The list order is the sideIndex order, and okHandler matches the highlighted row by its text.
 */
private val sideRows = listOf("Informacije", "Arhiva", "Izlaz iz punog ekrana")
private val settingsPages = listOf("Reprodukcija", "Izgled", "Uređaj")

@Composable
fun BaTvApp() {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val scope = rememberCoroutineScope()
    // Device-wide prefs survive playlist switches and hold id, token, raw config and the last
    // playback error. globalPrefs holds theme, font scale and the active playlist.
    val device = remember { context.getSharedPreferences("kingtv_device_v3", 0) }
    val globalPrefs = remember { context.getSharedPreferences("globalPrefs", 0) }
    val client = remember { OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build() }
    // One player for the whole composition; DisposableEffect(player) releases it when BaTvApp
    // leaves.
    val player = remember { ExoPlayer.Builder(context).build() }

    val tab = remember { mutableStateOf("POČETNA") }
    val group = remember { mutableStateOf("Sve") }
    val search = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<TvChannel?>(null) }
    val lastLive = remember { mutableStateOf<TvChannel?>(null) }
    val visits = remember { mutableStateOf(JSONObject()) }
    val recent = remember { mutableStateOf(listOf<String>()) }
    val archiveFromBrowser = remember { mutableStateOf(false) }
    // "" means no panel, "menu" the side menu and "archive" the archive browser; both panels are
    // drawn only in fullscreen.
    val side = remember { mutableStateOf("") }
    // Recording URL; in playUrl it wins over the live URL but not over VOD.
    val archiveUrl = remember { mutableStateOf<String?>(null) }
    val archiveEntry = remember { mutableStateOf<GuideEntry?>(null) }
    // Live channel URL, the last fallback for playUrl and the precondition for auto-fullscreen.
    val armedUrl = remember { mutableStateOf<String?>(null) }
    // The channel list zapping walks through; when empty, zap and number entry fall back to all
    // channels.
    val fullScope = remember { mutableStateOf(listOf<TvChannel>()) }
    val full = remember { mutableStateOf(false) }
    val channels = remember { mutableStateOf(listOf<TvChannel>()) }
    val favorites = remember { mutableStateOf(setOf<String>()) }
    val sort = remember { mutableStateOf("number") }
    // Bumping this restarts the play effect, so the same URL is prepared again.
    val retry = remember { mutableStateOf(0) }
    // A counter, not a flag: each new value shows the banner for four seconds.
    val banner = remember { mutableStateOf(0) }
    val info = remember { mutableStateOf(false) }
    val playbackMessage = remember { mutableStateOf<String?>(null) }
    val effective = remember { mutableStateOf(JSONObject()) }
    val archiveChannel = remember { mutableStateOf<TvChannel?>(null) }
    val browserStatus = remember { mutableStateOf("") }
    val archiveAlt = remember { mutableStateOf(false) }
    val show = remember { mutableStateOf<TvChannel?>(null) }
    val vodGroup = remember { mutableStateOf("Sve") }
    // Key of the VOD item the grid should scroll to and focus.
    val restoreVod = remember { mutableStateOf<String?>(null) }
    // A non-empty value means VOD playback, which overrides archive and live in playUrl.
    val playingVodKey = remember { mutableStateOf("") }
    val vodControls = remember { mutableStateOf(false) }
    val parentSeriesKey = remember { mutableStateOf<String?>(null) }
    val parentSeriesGroup = remember { mutableStateOf("Sve") }
    val parentSeriesSearch = remember { mutableStateOf("") }
    val pendingEpisode = remember { mutableStateOf("") }
    val watch = remember { mutableStateOf(listOf<WatchEntry>()) }
    val settingsPage = remember { mutableStateOf(settingsPages[0]) }
    val sideIndex = remember { mutableStateOf(0) }
    // One-shot focus requests that the effect below clears after trying.
    val focusFirst = remember { mutableStateOf(false) }
    val restoreFocus = remember { mutableStateOf(false) }
    val playlistDialog = remember { mutableStateOf(false) }
    val autoStart = remember { mutableStateOf(false) }
    // Either "off" or a number of idle seconds as text; any non-numeric value disables
    // auto-fullscreen.
    val autoFull = remember { mutableStateOf("off") }
    // 0 means fit, 1 zoom and 2 fill in PlayerBox.
    val resize = remember { mutableStateOf(0) }
    val videoQuality = remember { mutableStateOf("auto") }
    val preferStereo = remember { mutableStateOf(false) }
    val audioGain = remember { mutableStateOf(0) }
    val gainStatus = remember { mutableStateOf("") }
    val posterSize = remember { mutableStateOf("normal") }
    val vodLayout = remember { mutableStateOf("top") }
    // Theme and font scale come from globalPrefs, so they stay the same across playlists.
    val themeName = remember { mutableStateOf(globalPrefs.getString("theme", "Tamna")!!) }
    val fontScale = remember { mutableStateOf(globalPrefs.getFloat("fontScale", 1f)) }
    val films = remember { mutableStateOf(listOf<TvChannel>()) }
    val shows = remember { mutableStateOf(listOf<TvChannel>()) }
    val episodes = remember { mutableStateOf(listOf<TvChannel>()) }
    val recordings = remember { mutableStateOf(listOf<GuideEntry>()) }
    val guide = remember { mutableStateOf(listOf<GuideEntry>()) }
    // Keyed by instance identity rather than equals, so two channels that compare equal still keep
    // their own positions.
    val numbers = remember { mutableStateOf(IdentityHashMap<TvChannel, Int>()) }
    val mode = remember { mutableStateOf("api") }
    val status = remember { mutableStateOf("") }
    val catalogStatus = remember { mutableStateOf("") }
    val deviceId = remember { mutableStateOf(device.getString("id", "").orEmpty()) }
    // The config stored by the last successful fetch, so playlists are known offline before the
    // first poll answers.
    val playlists = remember { mutableStateOf(parsePlaylists(device.getString("config", null))) }
    val activeId = remember { mutableStateOf(globalPrefs.getString("playlist", null)) }
    val muted = remember { mutableStateOf(false) }
    // Channel number being typed; liveKey keeps at most the last four digits.
    val digits = remember { mutableStateOf("") }
    val bannerVisible = remember { mutableStateOf(false) }
    val autoStarted = remember { mutableStateOf(false) }
    val searchEditing = remember { mutableStateOf(false) }
    val searchFocused = remember { mutableStateOf(false) }
    val pageSize = remember { mutableStateOf(6) }
    val chGroups = remember { mutableStateOf(listOf<String>()) }
    val chItems = remember { mutableStateOf(mapOf<String, List<TvChannel>>()) }
    // Current page per group, starting at 1 when absent; cleared on every new query.
    val chPages = remember { mutableStateOf(mapOf<String, Int>()) }
    val chHasNext = remember { mutableStateOf(mapOf<String, Boolean>()) }
    val vodGroups = remember { mutableStateOf(listOf<String>()) }
    val vodItems = remember { mutableStateOf(mapOf<String, List<TvChannel>>()) }
    val vodPages = remember { mutableStateOf(mapOf<String, Int>()) }
    val vodHasNext = remember { mutableStateOf(mapOf<String, Boolean>()) }
    val seriesGroups = remember { mutableStateOf(listOf<String>()) }
    val seriesItems = remember { mutableStateOf(mapOf<String, List<TvChannel>>()) }
    val seriesPages = remember { mutableStateOf(mapOf<String, Int>()) }
    val firstChannelFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }
    val vodFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    val vodGrid = rememberLazyGridState()
    val episodeGrid = rememberLazyGridState()
    val sideScroll = rememberLazyListState()

    // Falls back to the first playlist when the stored id is unknown; null when there are none.
    val active = playlists.value.firstOrNull { it.id == activeId.value } ?: playlists.value.firstOrNull()
    // Per-playlist prefs file; "none" is used while no playlist exists.
    val prefs = remember(active?.id) { context.getSharedPreferences("prefs_" + (active?.id ?: "none"), 0) }
    // Keyed on prefs, so this runs during composition once per playlist. It loads that playlist's
    // settings into the states before the code below reads them.
    remember(prefs) {
        // toSet copies the set, since a set returned by SharedPreferences must not be modified.
        favorites.value = prefs.getStringSet("favorites", emptySet())!!.toSet()
        visits.value = ChannelVisits.read(prefs)
        recent.value = Settings.recent(prefs)
        sort.value = prefs.getString("sort", "number")!!
        group.value = prefs.getString("lastGroup", "Sve")!!
        watch.value = readWatch(prefs)
        muted.value = prefs.getBoolean(KEY_MUTED, false)
        autoStart.value = prefs.getBoolean("autoStart", false)
        autoFull.value = prefs.getString("autoFull", "off")!!
        resize.value = prefs.getInt("resize", 0)
        videoQuality.value = prefs.getString("vodQuality", "auto")!!
        preferStereo.value = prefs.getBoolean("preferStereo", false)
        audioGain.value = prefs.getInt("audioGain", 0)
        posterSize.value = prefs.getString("posterSize", "normal")!!
        vodLayout.value = prefs.getString("vodLayout", "top")!!
        // An unknown saved theme name falls back to "Tamna".
        setPalette(palettes[themeName.value] ?: palettes.getValue("Tamna"))
        setKingFont(fontScale.value)
        prefs
    }

    // Runs twice per playlist, once with the cached catalog and once with the fresh one. Channel
    // numbers are 1-based positions in the live list.
    fun applyCatalog(c: DecodedCatalog) {
        channels.value = c.live
        films.value = c.films
        shows.value = c.shows
        numbers.value = IdentityHashMap<TvChannel, Int>().apply { channels.value.forEachIndexed { i, ch -> put(ch, i + 1) } }
        val last = Settings.lastChannel(prefs, c.live)
        // lastLive is filled only when empty, so a fresh catalog arriving later does not override
        // a channel the user already picked.
        if (lastLive.value == null) lastLive.value = last
        // Auto-start happens at most once per run. If the cached catalog starts playback, the
        // fresh one skips this, and onPlaylist sets autoStarted so switching playlists never
        // auto-starts.
        if (!autoStarted.value && autoStart.value && last != null) {
            autoStarted.value = true
            tab.value = "TV UŽIVO"
            tuneChannel(last, channelScope(group.value, channels.value, favorites.value, recent.value, sort.value), prefs, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info)
            full.value = true
        }
    }

    // Register, fetch the config (again later while the device is not assigned) and keep it for the next start.
    LaunchedEffect(Unit) {
        // Runs until the composition leaves; cancellation is rethrown at each call so it stops
        // promptly.
        while (true) {
            var id = device.getString("id", null)
            var token = device.getString("token", null)
            // Registration happens only when the id or the token is missing, for example after a
            // 401 cleared them.
            if (id == null || token == null) {
                val reg = try { deviceRegisterCall(client) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
                // A failed call and a blank id are treated alike and retried after 30 s.
                if (reg == null || reg.optString("id").isBlank()) {
                    status.value = "Registracija uređaja nije uspjela. Novi pokušaj uskoro…"
                    delay(30_000)
                    continue
                }
                id = reg.getString("id")
                token = reg.optString("token")
                device.edit().putString("id", id).putString("token", token).apply()
            }
            // id is non-null here: it either came from prefs or was just set from the registration
            // reply.
            deviceId.value = id!!
            // Any exception becomes code -1 and lands in the "no connection" branch, leaving the
            // cached playlists in place.
            val (code, body) = try { deviceConfigFetch(client, id, token, context, device) } catch (e: CancellationException) { throw e } catch (_: Exception) { -1 to "" }
            when (code) {
                200 -> {
                    val list = parsePlaylists(body)
                    // The raw body is stored so parsePlaylists can read it at the next start.
                    device.edit().putString("config", body).apply()
                    playlists.value = list
                    status.value = if (list.isEmpty()) "Uređaju nije dodijeljen nijedan popis. ID uređaja: $id" else ""
                }
                // Rejected credentials are dropped, and the loop registers again after one second
                // without the long wait.
                401 -> {
                    device.edit().remove("id").remove("token").apply()
                    delay(1000)
                    continue
                }
                // A 404 keeps the current playlists and only reports the id so it can be assigned.
                404 -> status.value = "Uređaj još nije dodijeljen. ID uređaja: $id"
                else -> status.value = "Nema veze s poslužiteljem. Prikazuje se spremljeni sadržaj."
            }
            // After a 200 the next poll is in 6 h (21,600,000 ms); any other code retries in 30 s.
            delay(if (code == 200) 6 * 60 * 60 * 1000L else 30_000L)
        }
    }

    // The active playlist's catalog, cached first, then fresh from the provider.
    LaunchedEffect(active?.id) {
        // Keyed on the active id, so switching playlists cancels any running fetch and starts
        // over.
        val playlist = active ?: return@LaunchedEffect
        // A bad profile becomes an empty object, so the mode defaults to "api".
        val profile = runCatching { JSONObject(playlist.profileJson) }.getOrElse { JSONObject() }
        effective.value = profile
        mode.value = profile.optString("type", "api")
        val file = AtomicFile(File(context.filesDir, "catalog_${playlist.id}.json"))
        // The cache is applied first so the screen fills before the network answers.
        withContext(Dispatchers.IO) { readCachedCatalog(file) }?.let { applyCatalog(it) }
        try {
            val payload = fetchCatalogPayload(profile)
            // writeCatalog runs on the IO dispatcher and returns the decoded catalog, which is
            // applied at once.
            applyCatalog(withContext(Dispatchers.IO) { writeCatalog(payload, file, mode) })
            catalogStatus.value = ""
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The message depends on whether the cache produced any channels.
            catalogStatus.value = if (channels.value.isEmpty()) "Katalog nije učitan: nema veze s pružateljem." else "Nema veze s pružateljem: prikazan je spremljeni katalog."
        }
    }

    // Remembered without keys because it writes only state objects. Changing activeId changes
    // active and prefs, which restarts the catalog effect and reloads settings.
    val onPlaylist: (String) -> Unit = remember {
        { id ->
            activeId.value = id
            globalPrefs.edit().putString("playlist", id).apply()
            channels.value = emptyList(); films.value = emptyList(); shows.value = emptyList()
            selected.value = null; lastLive.value = null; armedUrl.value = null; archiveUrl.value = null
            // autoStarted=true stops the new playlist's catalog from auto-starting playback.
            playingVodKey.value = ""; show.value = null; full.value = false; autoStarted.value = true
        }
    }

    // Kept in recent order and matched by name; names no longer in the catalog are dropped, and
    // duplicate names resolve to the first match.
    val recentChannels = recent.value.mapNotNull { n -> channels.value.firstOrNull { it.name == n } }
    val favChannels = channels.value.filter { channelKey(it) in favorites.value }
    val activeScope = channelScope(group.value, channels.value, favorites.value, recent.value, sort.value)
    // Prefers selected when its key matches; otherwise it searches films and then episodes.
    val vodItem = playingVodKey.value.takeIf { it.isNotEmpty() }?.let { k -> selected.value?.takeIf { vodKey(it) == k } ?: (films.value + episodes.value).firstOrNull { vodKey(it) == k } }
    // VOD takes priority even when its item is not found, giving null rather than falling back to
    // archive or live. Otherwise the recording wins over the live URL.
    val playUrl = if (playingVodKey.value.isNotEmpty()) vodItem?.url else archiveUrl.value ?: armedUrl.value
    val liveFull = full.value && playingVodKey.value.isEmpty()

    // The player plays the VOD item, else the recording, else the live channel.
    LaunchedEffect(playUrl, retry.value) {
        // A null or blank URL stops playback and clears the items.
        if (playUrl.isNullOrBlank()) { player.stop(); player.clearMediaItems(); return@LaunchedEffect }
        player.setMediaItem(MediaItem.fromUri(playUrl))
        player.prepare()
        player.playWhenReady = true
    }
    // "1080" and "720" cap the video size; any other value clears the cap. Stereo caps audio at 2
    // channels.
    LaunchedEffect(videoQuality.value, preferStereo.value) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().apply {
            when (videoQuality.value) { "1080" -> setMaxVideoSize(1920, 1080); "720" -> setMaxVideoSize(1280, 720); else -> clearVideoSizeConstraints() }
            setMaxAudioChannelCount(if (preferStereo.value) 2 else Int.MAX_VALUE)
        }.build()
    }
    // Muting uses player volume; the choice is saved per playlist by the mute key.
    LaunchedEffect(muted.value) { player.volume = if (muted.value) 0f else 1f }
    // Resumes after returning to the foreground when there is something to play; pausing happens
    // through suspendPlayback in onPause.
    LaunchedEffect(activity?.foreground) { if (activity?.foreground == true && playUrl != null) player.play() }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            // The message is shown under the preview and in fullscreen; the last error is also
            // kept in device prefs.
            override fun onPlayerError(error: PlaybackException) {
                playbackMessage.value = "Reprodukcija nije uspjela (${error.errorCodeName})."
                device.edit().putString("playbackError", "${error.errorCodeName}: ${error.message}").apply()
            }
        }
        player.addListener(listener)
        // The player is released here, so it cannot be used after BaTvApp leaves the composition.
        onDispose { player.removeListener(listener); player.release() }
    }
    // Keyed on audioGain, so each change disposes the previous effect, releasing its enhancer, and
    // attaches again. The Ref holder is shared by the attach call, the listener and onDispose.
    DisposableEffect(player, audioGain.value) {
        val enhancer = Ref.ObjectRef<LoudnessEnhancer?>()
        tvHomeAttachLoudness(this, enhancer, gainStatus, audioGain, player.audioSessionId)
        val listener = TvHomeLoudnessListener(this, enhancer, gainStatus, audioGain)
        player.addListener(listener)
        onDispose { player.removeListener(listener); enhancer.element?.release() }
    }
    LaunchedEffect(banner.value) {
        // 0 is the initial value. Each later change restarts this effect, so a quick second change
        // extends the four seconds instead of stacking.
        if (banner.value == 0) return@LaunchedEffect
        bannerVisible.value = true
        delay(4000)
        bannerVisible.value = false
    }
    LaunchedEffect(selected.value) {
        // Cleared first so the previous channel's guide never shows under a new channel; a channel
        // without epgId keeps it empty.
        guide.value = emptyList()
        if (selected.value?.epgId == null) return@LaunchedEffect
        guide.value = try { guideLoader(context, effective, selected) } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
    }
    LaunchedEffect(playingVodKey.value) {
        val item = vodItem ?: return@LaunchedEffect
        // The open series is recorded only when the playing item is among the loaded episodes;
        // otherwise the series key is "".
        val open = show.value?.takeIf { episodes.value.any { vodKey(it) == playingVodKey.value } }
        addWatch(prefs, watch, WatchEntry(playingVodKey.value, open?.let(::vodKey) ?: "", cleanVod(item.name)))
    }
    LaunchedEffect(autoFull.value) {
        // A non-numeric value such as "off" ends the effect. Each new value cancels the running
        // loop.
        val seconds = autoFull.value.toIntOrNull() ?: return@LaunchedEffect
        while (true) {
            delay(1000)
            val idle = SystemClock.elapsedRealtime() - (activity?.lastInteraction ?: 0L)
            // Checked every second. For example, with "30", 30 s without a key-down or touch-down
            // switches live playback to fullscreen. VOD, an unarmed live URL or fullscreen already
            // on all skip it.
            if (!full.value && armedUrl.value != null && playingVodKey.value.isEmpty() && idle >= seconds * 1000L) full.value = true
        }
    }
    LaunchedEffect(digits.value) {
        // Each new digit restarts the 1.5 s wait. Pressing 1 then 2 within it gives "12", which
        // tunes the channel numbered 12; no match does nothing.
        if (digits.value.isEmpty()) return@LaunchedEffect
        delay(1500)
        val n = digits.value.toInt()
        digits.value = ""
        channels.value.firstOrNull { numberFor(numbers.value, channels.value, it) == n }?.let {
            tuneChannel(it, fullScope.value.ifEmpty { channels.value }, prefs, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info)
        }
    }
    LaunchedEffect(sideIndex.value, side.value) { if (side.value == "menu") scrollToSideIndex(sideRows, sideScroll, sideIndex) }
    // The 100 ms delay lets the lists compose first. runCatching covers a requester that is not
    // attached, and focusFirst wins over restoreFocus.
    LaunchedEffect(focusFirst.value, restoreFocus.value) {
        if (!focusFirst.value && !restoreFocus.value) return@LaunchedEffect
        delay(100)
        runCatching { if (focusFirst.value) firstChannelFocus.requestFocus() else channelFocus.requestFocus() }
        focusFirst.value = false
        restoreFocus.value = false
    }

    // Wraps around with mod. With 5 channels and the current one at index 4, step 1 gives index 0.
    // If the current channel is not found (-1), step 1 gives 0 and step -1 gives (-2).mod(5)=3.
    fun zap(step: Int) {
        val list = fullScope.value.ifEmpty { channels.value }
        if (list.isEmpty()) return
        val at = list.indexOfFirst { it.url == selected.value?.url }
        val next = list[(at + step).mod(list.size)]
        tuneChannel(next, list, prefs, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info)
    }
    // Rebuilt per playlist because it captures prefs. A long press opens the side menu at its
    // first row and a short press toggles info. Inside the menu, OK acts on the highlighted row.
    val okHandler: (Boolean) -> Unit = remember(prefs) {
        { long ->
            when {
                side.value == "menu" -> when (sideRows[sideIndex.value]) {
                    "Arhiva" -> selected.value?.let { ArchiveResetAction(it, archiveChannel, search)(); side.value = "archive" }
                    "Informacije" -> { side.value = ""; info.value = true }
                    else -> { side.value = ""; full.value = false }
                }
                long -> { side.value = "menu"; sideIndex.value = 0 }
                else -> info.value = !info.value
            }
        }
    }
    // Runs after every composition, keeping the activity hooks in step with state. liveOk is null
    // in the archive panel, so OK reaches the panel's list instead.
    SideEffect {
        activity?.touchRemote = full.value
        activity?.liveOk = if (liveFull && side.value != "archive") okHandler else null
    }
    // Re-installed per playlist because the handlers write to that playlist's prefs; onDispose
    // clears them.
    DisposableEffect(activity, prefs) {
        activity?.suspendPlayback = { player.pause() }
        // Back closes an open panel first, then fullscreen. Leaving VOD fullscreen stops VOD and
        // asks the grid to refocus that item. Outside fullscreen it returns false, so BackHandler
        // and the system still see Back.
        activity?.exitFullscreen = {
            when {
                side.value.isNotEmpty() -> { side.value = ""; true }
                full.value -> {
                    full.value = false
                    info.value = false
                    if (playingVodKey.value.isNotEmpty()) { restoreVod.value = playingVodKey.value; playingVodKey.value = "" }
                    true
                }
                else -> false
            }
        }
        // Outside fullscreen or with a panel open, OK is not consumed. In VOD the first OK shows
        // the controls and later presses pass through to them. In live playback OK leaves
        // fullscreen.
        activity?.closeFullscreen = {
            when {
                !full.value || side.value.isNotEmpty() -> false
                playingVodKey.value.isNotEmpty() -> if (!vodControls.value) { vodControls.value = true; true } else false
                else -> { full.value = false; true }
            }
        }
        // Active only in live fullscreen while search is not being edited. In the menu the arrows
        // move within the row bounds, and any other open panel gets the keys itself.
        activity?.liveKey = { code, _ ->
            val live = full.value && playingVodKey.value.isEmpty() && activity?.searchEditing != true
            when {
                !live -> false
                side.value == "menu" && code == KeyEvent.KEYCODE_DPAD_UP -> { sideIndex.value = (sideIndex.value - 1).coerceAtLeast(0); true }
                side.value == "menu" && code == KeyEvent.KEYCODE_DPAD_DOWN -> { sideIndex.value = (sideIndex.value + 1).coerceAtMost(sideRows.lastIndex); true }
                side.value.isNotEmpty() -> false
                // Up and channel-up move to the next channel in the list, down and channel-down to
                // the previous one.
                code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_DPAD_UP -> { zap(1); true }
                code == KeyEvent.KEYCODE_CHANNEL_DOWN || code == KeyEvent.KEYCODE_DPAD_DOWN -> { zap(-1); true }
                // Digits append and keep the last four, so "1234" followed by 5 becomes "2345";
                // the digits effect tunes after the pause.
                code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { digits.value = (digits.value + (code - KeyEvent.KEYCODE_0)).takeLast(4); true }
                code == KeyEvent.KEYCODE_VOLUME_MUTE || code == KeyEvent.KEYCODE_MUTE -> {
                    muted.value = !muted.value
                    prefs.edit().putBoolean(KEY_MUTED, muted.value).apply()
                    true
                }
                else -> false
            }
        }
        onDispose {
            activity?.suspendPlayback = null; activity?.exitFullscreen = null; activity?.closeFullscreen = null; activity?.liveKey = null
        }
    }

    // Matches of the search text, grouped; pages start again with each new text.
    val query = search.value.trim()
    // Every new query restarts paging at the first page of each group.
    LaunchedEffect(query) { chPages.value = emptyMap(); vodPages.value = emptyMap(); seriesPages.value = emptyMap() }
    // Also keyed on the page maps so the has-next flags follow paging. groupBy keeps groups in
    // first-appearance order, and a group absent from the page map counts as page 1.
    LaunchedEffect(query, channels.value, films.value, shows.value, chPages.value, vodPages.value) {
        fun grouped(list: List<TvChannel>) = list.filter { matchesSearch(it.name, query) }.groupBy { it.group }
        chItems.value = grouped(channels.value); chGroups.value = chItems.value.keys.toList()
        vodItems.value = grouped(films.value); vodGroups.value = vodItems.value.keys.toList()
        seriesItems.value = grouped(shows.value); seriesGroups.value = seriesItems.value.keys.toList()
        chHasNext.value = chItems.value.mapValues { (g, l) -> hasNextPage(l.size, chPages.value[g] ?: 1, pageSize.value) }
        vodHasNext.value = vodItems.value.mapValues { (g, l) -> hasNextPage(l.size, vodPages.value[g] ?: 1, pageSize.value) }
    }
    // The lambda reads numbers and channels when it runs, so each page uses the current numbering.
    val channelRows = remember(prefs) {
        mutableStateOf<(List<TvChannel>) -> CatalogChannelItemsDefault4>({ page ->
            CatalogChannelItemsDefault4(page, channelFocus, prefs, tab, numbers.value, channels.value, selected, full, search, lastLive, visits, recent, group, playbackMessage, retry, armedUrl, channels, favorites, sort, fullScope, full)
        })
    }
    val filmOpen = remember { mutableStateOf<(TvChannel) -> () -> Unit>({ ch -> VodOpenAction(ch, tab, show, search, vodGroup, playingVodKey, selected, full, vodControls) }) }
    // Switches to the series tab on the item's group, then runs the catalog play action.
    val seriesOpen = remember(prefs) {
        mutableStateOf<(TvChannel) -> () -> Unit>({ ch ->
            val open = CatalogPlayAction(ch, show, search, prefs, lastLive, visits, recent, group, playbackMessage, selected, retry, armedUrl, channels, favorites, sort, fullScope, full)
            val action: () -> Unit = { tab.value = "SERIJE"; vodGroup.value = ch.group; open() }
            action
        })
    }

    @Composable
    fun PlayerBox(modifier: Modifier) {
        val vod = playingVodKey.value.isNotEmpty()
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; controllerAutoShow = false; setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { v -> vodControls.value = v == View.VISIBLE }) } },
            modifier = modifier,
            onRelease = { it.player = null },
            update = { v ->
                v.player = player
                v.resizeMode = when (resize.value) { 1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM; 2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL; else -> AspectRatioFrameLayout.RESIZE_MODE_FIT }
                v.useController = vod
                if (vod && vodControls.value) v.showController() else v.hideController()
            },
        )
    }

    @Composable
    fun Banner() {
        // Needs a selected channel. It shows while the banner timer runs, info is on or digits are
        // being typed.
        val ch = selected.value ?: return
        if (!bannerVisible.value && !info.value && digits.value.isEmpty()) return
        Column(Modifier.fillMaxWidth().background(Color(0xCC000000)).padding(10.dp)) {
            if (digits.value.isNotEmpty()) Text("Kanal ${digits.value}…", color = Color.White, fontWeight = FontWeight.Bold)
            // The number is the channel's position, and " · arhiva" marks recording playback.
            Text("${numberFor(numbers.value, channels.value, ch)}. ${ch.name}${if (archiveUrl.value != null) " · arhiva" else ""}", color = Color.White, fontWeight = FontWeight.Bold)
            (archiveEntry.value?.label() ?: epgOf(ch, false))?.let { Text(it, color = Color.White, fontSize = 13.sp) }
        }
    }

    @Composable
    fun Preview(modifier: Modifier) = Column(modifier.padding(6.dp)) {
        // The frame stays 16:9 and black; the player is added only when there is a URL.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
            if (playUrl != null) PlayerBox(Modifier.fillMaxSize())
            Banner()
        }
        selected.value?.let { ch ->
            Text(ch.name, color = TextMain, fontWeight = FontWeight.Bold)
            epgOf(ch, false)?.let { Text(it, color = TextMuted, fontSize = 13.sp) }
        }
        playbackMessage.value?.let { Text(it, color = focusColor, fontSize = 13.sp) }
    }

    // Channels with archive, then the chosen channel's recordings, newest first.
    @Composable
    fun ArchiveBrowser(modifier: Modifier) = Column(modifier) {
        val ch = archiveChannel.value
        // Keyed on the chosen channel, so the list is cleared and reloaded per channel; null shows
        // the channel list instead.
        LaunchedEffect(ch) {
            recordings.value = emptyList()
            browserStatus.value = ""
            if (ch == null) return@LaunchedEffect
            // On failure the status line shows a message and the list stays empty.
            recordings.value = try { archiveLoader(ch, effective).sortedWith(GuideEntryStartComparator()) } catch (e: CancellationException) { throw e } catch (_: Exception) {
                browserStatus.value = "Arhiva nije dostupna."; emptyList()
            }
        }
        if (ch == null) {
            // Only channels with archiveDays above zero are offered.
            val archived = channels.value.filter { it.archiveDays > 0 }
            if (archived.isEmpty()) Text("Nijedan kanal nema arhivu.", color = TextMuted)
            LazyColumn { items(archived.size) { i -> TvChannelRowItem(archived, i, archiveChannel, search) } }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Tile("‹ Kanali") { archiveChannel.value = null }
                Text("${ch.name} · arhiva", color = TextMain, fontWeight = FontWeight.Bold)
            }
            if (browserStatus.value.isNotBlank()) Text(browserStatus.value, color = focusColor)
            LazyColumn {
                items(recordings.value.size) { i ->
                    GuideEntryItem(recordings.value, i, activeScope, prefs, archiveChannel, effective, browserStatus, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info, archiveAlt)
                }
            }
        }
    }

    @Composable
    fun FullScreen() {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            PlayerBox(Modifier.fillMaxSize())
            Box(Modifier.align(Alignment.BottomCenter)) { Banner() }
            playbackMessage.value?.let { Text(it, Modifier.align(Alignment.TopCenter).padding(12.dp), color = Color.White) }
            if (side.value == "menu") LazyColumn(Modifier.width(280.dp).fillMaxHeight().align(Alignment.CenterEnd).background(navy), state = sideScroll) {
                items(sideRows.size) { i -> SideTabItem(i, sideRows, sideIndex) }
            }
            if (side.value == "archive") ArchiveBrowser(Modifier.width(420.dp).fillMaxHeight().align(Alignment.CenterEnd).background(navy).padding(8.dp))
        }
    }

    @Composable
    fun Home(modifier: Modifier) = LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Lookup maps let the recent-history row resolve saved keys to films and shows.
        val filmByKey = films.value.associateBy(::vodKey)
        val showById = shows.value.associateBy(::vodKey)
        // Counts are keyed by URL. Only channels visited at least once appear, most visited first,
        // up to 15.
        val mostWatched = channels.value.filter { visits.value.optInt(it.url) > 0 }.sortedByDescending { visits.value.optInt(it.url) }.take(15)
        // Up to 20 films, newest by added first.
        val latest = films.value.sortedByDescending { it.added }.take(20)
        item { with(TvHomeItemContent(tab, lastLive, selected, restoreFocus, armedUrl, search, vodGroup, archiveChannel, group)) { Content() } }
        item {
            // The item scope is captured so helpers that take a LazyItemScope can draw inside this
            // item.
            val item = this
            Column { HomeRecentRows(recentChannels, activeScope, prefs, filmByKey, showById, lastLive, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info, watch, show, vodGroup, playingVodKey, vodControls, parentSeriesKey, parentSeriesGroup, parentSeriesSearch, pendingEpisode)(item) }
        }
        item {
            val item = this
            Column { MostWatchedRow(mostWatched, activeScope, prefs, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info)(item) }
        }
        item { Column { FavoritesSection(favChannels, activeScope, prefs, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info) } }
        // The latest-films row appears only when there are films.
        if (latest.isNotEmpty()) item {
            val item = this
            Column { LatestMoviesContent(latest, tab, show, search, vodGroup, playingVodKey, selected, full, vodControls)(item) }
        }
        item {
            Text("Kanali", color = blue, fontWeight = FontWeight.Bold)
            val row = TvHomeChannelItemContent(activeScope, activeScope, prefs, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info)
            LazyRow { items(activeScope.size) { i -> row(this, i) } }
        }
    }

    // Groups with counts, the numbered channels of the group, the preview.
    @Composable
    fun Live() = Row(Modifier.fillMaxSize()) {
        // The pseudo groups come first, then real groups in first-appearance order.
        val groups = listOf("Sve", "Omiljeni", "Nedavno") + channels.value.map { it.group }.distinct()
        val counts = channels.value.groupingBy { it.group }.eachCount()
        val groupRow = TvHomeGroupItemContent(groups, recentChannels, favChannels, counts, prefs, channels, group, armedUrl, focusFirst, selected, favorites)
        LazyColumn(Modifier.weight(0.24f)) { items(groups.size) { i -> groupRow(this, i) } }
        Column(Modifier.weight(0.4f)) {
            // Toggles between name and number sort and saves the choice per playlist.
            Tile(if (sort.value == "name") "Sortiraj: naziv" else "Sortiraj: broj", modifier = Modifier.fillMaxWidth()) {
                sort.value = if (sort.value == "name") "number" else "name"
                prefs.edit().putString("sort", sort.value).apply()
            }
            val channelRow = TvHomeIndexedItemContent(activeScope, firstChannelFocus, channelFocus, prefs, numbers.value, activeScope, selected, lastLive, visits, recent, group, playbackMessage, retry, armedUrl, channels, favorites, sort, fullScope, full)
            LazyColumn { items(activeScope.size) { i -> channelRow(this, i) } }
        }
        // Weights 0.24, 0.4 and 0.36 add up to the full width.
        Preview(Modifier.weight(0.36f))
    }

    // Groups, the poster grid, and the episodes of an open series.
    @Composable
    fun Vod() {
        // One screen serves both films and series; series differ in groups, tiles and the episode
        // view.
        val series = tab.value == "SERIJE"
        val source = if (series) shows.value else films.value
        // "Nedavno dodani" is offered only for films.
        val groups = listOf("Sve") + (if (series) emptyList() else listOf("Nedavno dodani")) + source.map { it.group }.distinct()
        val posterWidth = when (posterSize.value) { "small" -> 110.dp; "large" -> 180.dp; else -> 140.dp }
        val open = show.value
        LaunchedEffect(open) {
            // A non-series item set as show is turned into a grid focus restore and closed. Only
            // series load episodes.
            if (open != null && !open.isSeries) { restoreVod.value = vodKey(open); show.value = null }
            if (open == null || !open.isSeries) return@LaunchedEffect
            episodes.value = emptyList()
            browserStatus.value = ""
            episodes.value = try { episodesLoader(effective, show) } catch (e: CancellationException) { throw e } catch (_: Exception) {
                browserStatus.value = "Epizode nisu dostupne."; emptyList()
            }
            // A pending episode, for example one resumed from history, is scrolled to, focused
            // once and then cleared.
            val at = episodes.value.indexOfFirst { vodKey(it) == pendingEpisode.value }
            if (at >= 0) { episodeGrid.scrollToItem(at); pendingEpisode.value = ""; delay(100); runCatching { vodFocus.requestFocus() } }
        }
        // Closing a series restores the group and search it was opened from.
        fun closeShow() {
            show.value = null
            vodGroup.value = parentSeriesGroup.value
            search.value = parentSeriesSearch.value
            restoreVod.value = parentSeriesKey.value
        }
        BackHandler(open != null) { closeShow() }
        // A group matches either the item's group or the same name with a "series:" prefix. The
        // recent group keeps only items with a positive added time, newest first, and search
        // filters after grouping.
        val items = when (vodGroup.value) {
            "Sve" -> source
            "Nedavno dodani" -> source.filter { it.added > 0 }.sortedByDescending { it.added }
            else -> source.filter { it.group == vodGroup.value || "series:${it.group}" == vodGroup.value }
        }.filter { query.isEmpty() || matchesSearch(it.name, query) }
        // Keyed on the list size too, so a restore waiting for a longer list runs again when items
        // arrive.
        LaunchedEffect(restoreVod.value, items.size) {
            val at = items.indexOfFirst { vodKey(it) == restoreVod.value }
            if (at < 0) return@LaunchedEffect
            vodGrid.scrollToItem(at)
            vodGrid.awaitItemCount(at)
            delay(100)
            runCatching { vodFocus.requestFocus() }
        }
        @Composable
        fun Grid(list: List<TvChannel>, state: LazyGridState, focusKey: String?) =
            LazyVerticalGrid(GridCells.Adaptive(posterWidth), state = state) {
                items(list.size) { i ->
                    val ch = list[i]
                    val key = vodKey(ch)
                    MediaCard(ch, Modifier.fillMaxWidth().then(if (key == focusKey) Modifier.focusRequester(vodFocus) else Modifier), posterWidth * 1.4f, cleanVod(ch.name), null,
                        VodSelectAction(ch, key, scope, parentSeriesKey, search, parentSeriesSearch, vodGroup, parentSeriesGroup, show, restoreVod, episodeGrid, playingVodKey, selected, vodControls, full))
                }
            }
        if (open != null && open.isSeries) Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Tile("‹ ${parentSeriesGroup.value}") { closeShow() }
                Text(cleanVod(open.name), color = TextMain, fontWeight = FontWeight.Bold)
            }
            if (browserStatus.value.isNotBlank()) Text(browserStatus.value, color = focusColor)
            // Focus falls on the first visible episode.
            Grid(episodes.value, episodeGrid, episodes.value.getOrNull(episodeGrid.firstVisibleItemIndex)?.let(::vodKey))
        } else {
            // The side-list layout needs both the setting and a screen at least 600 dp wide.
            val left = vodLayout.value == "left" && LocalConfiguration.current.screenWidthDp >= 600
            val wide = GroupTileWideItem(groups, scope, vodGrid, vodGroup, restoreVod)
            val narrow = VodGroupTileItem(groups, scope, vodGrid, vodGroup, restoreVod)
            @Composable
            fun tile(item: LazyItemScope, i: Int) = when {
                series -> Tile(groups[i], vodGroup.value == groups[i], if (left) Modifier.fillMaxWidth() else Modifier, CategoryPickA(groups[i], scope, vodGroup, restoreVod, vodGrid))
                left -> wide(item, i)
                else -> narrow(item, i)
            }
            if (left) Row {
                LazyColumn(Modifier.width(220.dp)) { items(groups.size) { i -> tile(this, i) } }
                Grid(items, vodGrid, restoreVod.value)
            } else Column {
                LazyRow { items(groups.size) { i -> tile(this, i) } }
                Grid(items, vodGrid, restoreVod.value)
            }
        }
    }

    // The guide of the selected channel.
    @Composable
    fun Epg() = Row(Modifier.fillMaxSize()) {
        // Tapping a channel selects it, and the guide effect then loads its programme.
        LazyColumn(Modifier.weight(0.35f)) { items(activeScope) { ch -> Tile(ch.name, selected.value == ch, Modifier.fillMaxWidth()) { selected.value = ch } } }
        Column(Modifier.weight(0.65f).padding(horizontal = 8.dp)) {
            Text(selected.value?.name ?: "Odaberite kanal", color = TextMain, fontWeight = FontWeight.Bold)
            // This also shows while a guide is loading, because the list is cleared before each
            // load.
            if (selected.value != null && guide.value.isEmpty()) Text("Nema programa za ovaj kanal.", color = TextMuted)
            LazyColumn { items(guide.value) { Text(it.label(), color = TextMain, modifier = Modifier.padding(4.dp)) } }
        }
    }

    // Pages of settings, each choice saved and applied.
    @Composable
    fun SettingsScreen() = Row(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.width(220.dp)) { items(settingsPages.size) { i -> SettingsPageItem(settingsPages, i, settingsPage) } }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            // Only the chosen page's items are composed; global settings write to globalPrefs and
            // the rest write to the playlist's prefs.
            when (settingsPage.value) {
                "Reprodukcija" -> {
                    item { with(AutoStartSettingsItem(prefs, autoStart)) { invoke() } }
                    item { AutoFullChoiceContent(prefs, autoFull)(this) }
                    item { with(ResizeChoiceItem(prefs, resize)) { Content() } }
                    item { with(VideoQualityChoiceItem(prefs, videoQuality)) { Content() } }
                    item { with(PreferStereoChoiceItem(prefs, preferStereo)) { Content() } }
                    item { with(AudioGainChoiceItem(prefs, audioGain, gainStatus)) { Content() } }
                }
                "Izgled" -> {
                    item { ThemeChoiceContent(globalPrefs, themeName)(this) }
                    item { with(FontScaleChoiceItem(globalPrefs, fontScale)) { Content() } }
                    item { with(PosterSizeChoiceItem(prefs, posterSize)) { Content() } }
                    item { with(VodLayoutChoiceItem(prefs, vodLayout)) { Content() } }
                }
                else -> {
                    item { Tile("Popis: ${active?.name ?: "—"}") { playlistDialog.value = true } }
                    item { UpdateCheckButton() }
                    item { Text("ID uređaja: ${deviceId.value}", color = TextMuted) }
                    // Version name and code are taken from BuildConfig.
                    item { Text("Verzija ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = TextMuted) }
                }
            }
        }
    }

    @Composable
    fun MainScreen() = Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Entering films or series from another tab resets the group to "Sve"; reselecting the
            // same tab keeps it.
            LazyRow(Modifier.weight(1f)) { items(tabs) { t -> Tile(t, tab.value == t) { if (t != tab.value && (t == "FILMOVI" || t == "SERIJE")) vodGroup.value = "Sve"; tab.value = t } } }
            OutlinedTextField(
                search.value, { search.value = it },
                Modifier.width(240.dp).focusRequester(searchFocus).onFocusChanged {
                    // The activity flag mirrors focus so liveKey steps aside while typing.
                    searchEditing.value = it.isFocused; searchFocused.value = it.hasFocus; activity?.searchEditing = it.isFocused
                },
                placeholder = { Text("Pretraga") }, singleLine = true,
            )
            DisposableEffect(Unit) { SearchFieldDisposable(activity, searchEditing, searchFocused) }
            Tile("☰ ${active?.name ?: "Popis"}") { playlistDialog.value = true }
        }
        // Device and catalog messages are listed one per line when not blank.
        listOf(status.value, catalogStatus.value).filter { it.isNotBlank() }.forEach { Text(it, color = focusColor) }
        Box(Modifier.weight(1f).padding(top = 6.dp)) {
            when {
                // Search results replace every tab except films and series, which filter their own
                // grid instead.
                query.isNotEmpty() && tab.value != "FILMOVI" && tab.value != "SERIJE" -> {
                    // A section is listed only when it has matches.
                    val rows = listOfNotNull("Kanali".takeIf { chGroups.value.isNotEmpty() }, "Filmovi".takeIf { vodGroups.value.isNotEmpty() }, "Serije".takeIf { seriesGroups.value.isNotEmpty() })
                    val content = TvHomeLazyListLambda(rows, searchFocus, prefs, search, numbers.value, chItems.value.values.flatten(), chItems, chGroups, pageSize, chPages, chHasNext, channelRows,
                        vodGroups, vodItems, vodPages, vodHasNext, filmOpen, seriesGroups, seriesItems, seriesPages, seriesOpen)
                    LazyColumn(Modifier.fillMaxSize()) { content(this) }
                }
                tab.value == "POČETNA" -> Row {
                    Home(Modifier.weight(1f))
                    if (playUrl != null) Preview(Modifier.width(320.dp))
                }
                tab.value == "TV UŽIVO" -> Live()
                tab.value == "FILMOVI" || tab.value == "SERIJE" -> Vod()
                tab.value == "ARHIVA" -> Row {
                    ArchiveBrowser(Modifier.weight(1f))
                    if (playUrl != null) Preview(Modifier.width(320.dp))
                }
                tab.value == "EPG" -> Epg()
                else -> SettingsScreen()
            }
        }
        // Choosing a playlist goes through onPlaylist.
        if (playlistDialog.value) Dialog(onDismissRequest = { playlistDialog.value = false }) {
            Column(Modifier.background(panel2, RoundedCornerShape(8.dp)).padding(12.dp)) {
                Text("Popisi za reprodukciju", color = TextMain, fontWeight = FontWeight.Bold)
                LazyColumn { items(playlists.value.size) { i -> PlaylistItem(i, playlists.value, active, onPlaylist, playlistDialog) } }
            }
        }
    }

    // Fullscreen replaces the main screen entirely. Because every state lives at this level, the
    // main screen comes back unchanged when fullscreen ends.
    UpdateGate { if (full.value) FullScreen() else MainScreen() }
}
