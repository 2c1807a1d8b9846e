/*
 * Checks the app's plain functions and action classes without launching the activity. It covers
 * tuning and choosing channels, archive links and loading, guide and catalog caching, provider
 * errors, device registration, the loudness effect, search, numbering, keys and VOD selection. The
 * Live holder bundles the many MutableState values that tuneChannel, chooseChannel and
 * ArchiveTuneAction take, so each test reads back the holders the call wrote. Network calls reach
 * the StubHost server through the profile JSON.
 */
package ba.tvplatform.app

import android.util.AtomicFile
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, without the screen. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    companion object {
        /**
         * Reads StubHost.server once before any test, so it exists when the profile below asks for
         * its base URL.
         */
        @BeforeClass @JvmStatic fun stub() { StubHost.server }
    }

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs = context.getSharedPreferences("rules", 0)
    /**
     * Provider profile with server, username and password. The error test copies it and changes
     * only the password.
     */
    private val profile = JSONObject().put("server", StubHost.server.baseUrl() + "/provider").put("username", "bh1001").put("password", "king-2024")
    /**
     * The default URL is built from the name, so channels with different names get different URLs
     * unless url is passed.
     */
    private fun ch(name: String, group: String = "G", url: String = "http://x/$name.ts") = TvChannel(name, url, group)

    /**
     * One MutableState per parameter of tuneChannel and chooseChannel. The start values, such as
     * retry 5 and message "x", make it visible what a call changed.
     */
    private class Live {
        val archiveFromBrowser = mutableStateOf(true); val side = mutableStateOf("menu"); val archiveUrl = mutableStateOf<String?>(null)
        val archiveEntry = mutableStateOf<GuideEntry?>(null); val visits = mutableStateOf(JSONObject()); val recent = mutableStateOf(listOf<String>())
        val tab = mutableStateOf("POČETNA"); val group = mutableStateOf("Sve"); val search = mutableStateOf("")
        val selected = mutableStateOf<TvChannel?>(null); val lastLive = mutableStateOf<TvChannel?>(null); val armedUrl = mutableStateOf<String?>(null)
        val fullScope = mutableStateOf(listOf<TvChannel>()); val full = mutableStateOf(false); val channels = mutableStateOf(listOf<TvChannel>())
        val favorites = mutableStateOf(setOf<String>()); val sort = mutableStateOf("number"); val retry = mutableStateOf(5)
        val banner = mutableStateOf(0); val info = mutableStateOf(false); val message = mutableStateOf<String?>("x")
        // Passes the holders in the order tuneChannel expects; chooseChannel takes a different
        // order and also needs message.
        fun tune(c: TvChannel, scope: List<TvChannel>, prefs: android.content.SharedPreferences) = tuneChannel(c, scope, prefs, archiveFromBrowser, side, archiveUrl, archiveEntry, visits, recent, tab, group, search, selected, lastLive, armedUrl, fullScope, full, channels, favorites, sort, retry, banner, info)
        fun choose(c: TvChannel, prefs: android.content.SharedPreferences) = chooseChannel(prefs, lastLive, visits, recent, group, message, selected, retry, armedUrl, channels, favorites, sort, fullScope, full, c)
    }

    @Test fun tuneKeepsRecentNamesNewestFirstCappedWithoutDuplicates() {
        val live = Live()
        val all = (1..25).map { ch("C$it") }
        // There are 26 tunes in all: each of the 25 channels once, then the 21st again. That moves
        // C21 to the front, drops its older entry and keeps the list at 20. banner counts all 26
        // tunes, and C21's visit count reaches 2.
        all.forEach { live.tune(it, all, prefs) }
        live.tune(all[20], all, prefs)
        assertEquals(20, live.recent.value.size)
        assertEquals(listOf("C21", "C25", "C24"), live.recent.value.take(3))
        assertEquals(1, live.recent.value.count { it == "C21" })
        assertEquals(live.recent.value, Settings.recent(prefs))
        assertEquals(all[20].url, live.armedUrl.value)
        assertEquals(2, live.visits.value.optInt(all[20].url))
        assertEquals(26, live.banner.value)
        assertFalse(live.archiveFromBrowser.value)
    }

    @Test fun tuneSendsAnArchiveChannelToArchivePlaybackWithoutLiveUpdates() {
        val live = Live()
        val rec = TvChannel("R", "http://x/r.ts", archiveUrl = "http://x/timeshift/r.ts")
        // A channel with an archiveUrl goes to archive playback. It is selected, but recent,
        // visits, lastLive and the saved lastChannel stay empty.
        live.tune(rec, listOf(rec), prefs)
        assertEquals("http://x/timeshift/r.ts", live.archiveUrl.value)
        assertEquals(rec, live.selected.value)
        assertTrue(live.recent.value.isEmpty() && live.visits.value.length() == 0 && live.lastLive.value == null)
        assertNull(prefs.getString("lastChannel", null))
        assertFalse(live.archiveFromBrowser.value)
    }

    @Test fun chooseArmsANewChannelAndTogglesFullScreenOnThePlayingOne() {
        val live = Live()
        val b = ch("B", "Sport"); val a = ch("A", "Sport"); val n = ch("N", "News")
        // The Sport group is sorted by name, so the full-screen scope is the two Sport channels in
        // the order A, B, leaving out N.
        live.channels.value = listOf(b, n, a); live.group.value = "Sport"; live.sort.value = "name"
        live.choose(b, prefs)
        assertEquals(b.url, live.armedUrl.value)
        assertEquals(listOf(a, b), live.fullScope.value)
        assertEquals(6, live.retry.value)
        assertNull(live.message.value)
        assertFalse(live.full.value)
        // Choosing the armed channel again switches to full screen and leaves retry at 6. A copy
        // with another URL arms that URL instead.
        live.choose(b, prefs)
        assertTrue(live.full.value)
        assertEquals(6, live.retry.value)
        live.choose(b.copy(url = "http://x/B2.ts"), prefs)
        assertEquals("http://x/B2.ts", live.armedUrl.value)
    }

    @Test fun archiveLinkNeedsAServerStartAndAStreamId() {
        val c = TvChannel("N1", "u", streamId = "102", archiveDays = 7)
        // The entry lasts 90 minutes, so 90 is the duration segment of the timeshift link,
        // followed by serverStart and the stream id.
        val e = GuideEntry(0, 90 * 60_000L, "t", serverStart = "2026-12-16:20-00")
        assertEquals(StubHost.server.baseUrl() + "/provider/timeshift/bh1001/king-2024/90/2026-12-16:20-00/102.ts", archiveLink(profile, c, e))
        assertNull(archiveLink(profile, c, e.copy(serverStart = null)))
        assertNull(archiveLink(profile, c.copy(streamId = null), e))
        // The comparator orders entries by start, descending: starts 1, 3, 2 come out as 3, 2, 1.
        val list = listOf(e.copy(start = 1), e.copy(start = 3), e.copy(start = 2)).sortedWith(GuideEntryStartComparator())
        assertEquals(listOf(3L, 2L, 1L), list.map { it.start })
    }

    @Test fun archiveKeepsPastProgrammesWithinTheArchiveDays() {
        val now = System.currentTimeMillis()
        val list = runBlocking { loadArchive(profile, TvChannel("BHT 1", "u", epgId = "bht1.ba", archiveDays = 3, streamId = "101")) }
        // Each returned programme must be archived, already ended and carry a serverStart. It must
        // also start no earlier than 3 days plus one hour before now.
        assertTrue(list.isNotEmpty() && list.all { it.archived && it.end <= now && it.start >= now - 3 * 86_400_000L - 3_600_000L && it.serverStart != null })
    }

    @Test fun guideIsCachedWhileFreshAndFetchedAgainWhenStale() {
        val c = TvChannel("BHT 1", "u", epgId = "bht1.ba")
        val dir = File(context.cacheDir, "rules-guide").apply { deleteRecursively() }
        val before = StubHost.server.requests("/provider/api/epg/bht1.ba")
        val first = runBlocking { loadChannelGuide(profile, c, dir) }
        // The second load equals the first and adds no request, so it was read from the cache dir.
        assertEquals(first, runBlocking { loadChannelGuide(profile, c, dir) })
        assertEquals(before + 1, StubHost.server.requests("/provider/api/epg/bht1.ba"))
        assertTrue(epgOf(c, true)!!.contains(" "))
        val file = File(dir, "guide/bht1.ba.json")
        // Setting the stored time to 0 makes the cached guide stale, so the next load fetches
        // again and the request count rises by a second one.
        file.writeText(JSONObject(file.readText()).put("time", 0).toString())
        runBlocking { loadChannelGuide(profile, c, dir) }
        assertEquals(before + 2, StubHost.server.requests("/provider/api/epg/bht1.ba"))
        assertTrue(runBlocking { loadChannelGuide(profile, null, dir) }.isEmpty())
    }

    @Test fun catalogCacheRoundTripsCorruptReadsAsNullAndAFailedWriteKeepsTheOldFile() {
        val file = AtomicFile(File(context.filesDir, "rules-catalog.json"))
        val payload = runBlocking { fetchCatalogPayload(profile) }
        // The written catalog has 13 live channels, and the same list must come back when the file
        // is read.
        val written = runBlocking { writeCatalog(payload, file, mutableStateOf("api")) }
        assertEquals(13, written.live.size)
        assertEquals(written.live, readCachedCatalog(file)!!.live)
        // Writing an empty JSON object fails and the earlier file still yields 13 channels; a file
        // of broken JSON reads as null.
        assertTrue(runCatching { runBlocking { writeCatalog(JSONObject(), file, mutableStateOf("api")) } }.isFailure)
        assertEquals(13, readCachedCatalog(file)!!.live.size)
        File(context.filesDir, "rules-catalog.json").writeText("{broken")
        assertNull(readCachedCatalog(file))
    }

    @Test fun providerErrorsReachTheCaller() {
        val bad = JSONObject(profile.toString()).put("password", "wrong")
        // With a wrong password, both the catalog fetch and the episode load throw rather than
        // return empty results; with the right profile, series 301 has 3 episodes.
        assertTrue(runCatching { runBlocking { fetchCatalogPayload(bad) } }.isFailure)
        assertTrue(runCatching { runBlocking { loadEpisodes(bad, TvChannel("S", "", seriesId = "301")) } }.isFailure)
        assertEquals(3, runBlocking { loadEpisodes(profile, TvChannel("S", "", seriesId = "301")) }.size)
    }

    @Test fun aFailedRegistrationThrows() {
        // The interceptor answers every request with HTTP 503 and an empty body, so registration
        // must throw. A default client registers and gets back an id of 36 characters.
        val failing = okhttp3.OkHttpClient.Builder().addInterceptor { chain ->
            okhttp3.Response.Builder().request(chain.request()).protocol(okhttp3.Protocol.HTTP_1_1).code(503).message("down")
                .body(okhttp3.ResponseBody.Companion.run { "".toResponseBody(null) }).build()
        }.build()
        assertTrue(runCatching { runBlocking { deviceRegisterCall(failing) } }.isFailure)
        assertEquals(36, runBlocking { deviceRegisterCall(okhttp3.OkHttpClient()) }.getString("id").length)
    }

    @Test fun audioGainAttachesALoudnessEnhancerAndZeroRemovesIt() {
        val enhancer = kotlin.jvm.internal.Ref.ObjectRef<android.media.audiofx.LoudnessEnhancer?>()
        val status = mutableStateOf(""); val gain = mutableStateOf(600)
        // A gain of 600 attaches an enabled enhancer with target gain 600 and leaves the status
        // empty; a second call with gain 0 leaves the reference null.
        tvHomeAttachLoudness(androidx.compose.runtime.DisposableEffectScope(), enhancer, status, gain, 7)
        assertEquals(600f, enhancer.element!!.targetGain)
        assertTrue(enhancer.element!!.enabled && status.value.isEmpty())
        gain.value = 0
        tvHomeAttachLoudness(androidx.compose.runtime.DisposableEffectScope(), enhancer, status, gain, 7)
        assertNull(enhancer.element)
    }

    @Test fun searchMatchesIgnoringCaseAndPagesEndExactly() {
        // Matching trims the query and ignores case, and a blank query matches nothing.
        assertTrue(matchesSearch("Arena Sport 1", "  SPORT "))
        assertFalse(matchesSearch("Arena Sport 1", "kino"))
        assertFalse(matchesSearch("Arena Sport 1", " "))
        assertTrue(hasNextPage(7, 1, 6))
        assertFalse(hasNextPage(6, 1, 6))
        assertFalse(hasNextPage(7, 2, 6))
    }

    @Test fun numbersLastGroupAndKeys() {
        val a = ch("A", "Sport"); val b = ch("B", "Sport")
        // a has a number of its own in the identity map; b has none and gets 1 here, being first
        // in the list.
        val numbers = java.util.IdentityHashMap<TvChannel, Int>().apply { put(a, 7) }
        assertEquals(7, numberFor(numbers, listOf(b, a), a))
        assertEquals(1, numberFor(numbers, listOf(b, a), b))
        // lastGroup is returned only when the channel belongs to that group; otherwise the result
        // is null.
        prefs.edit().putString("lastGroup", "Sport").commit()
        assertEquals("Sport", tvLastGroup(prefs, a))
        assertNull(tvLastGroup(prefs, ch("C", "News")))
        // History keys ignore the URL, and VOD keys ignore the name when a seriesId is set.
        assertEquals(tvHistoryKey(a), tvHistoryKey(a.copy(url = "http://other")))
        assertEquals(vodKey(TvChannel("S", "", seriesId = "9")), vodKey(TvChannel("S2", "", seriesId = "9")))
        // tvPrefEdit stores the set under the key it is given, not under the key used inside the
        // block.
        tvPrefEdit(prefs, "favorites") { it.putStringSet("list", setOf("k")) }
        assertEquals(setOf("k"), prefs.getStringSet("favorites", null))
    }

    @Test fun vodSelectOpensASeriesPlaysAFilmAndIgnoresABlankOne() {
        // Unconfined starts launched work on the calling thread right away.
        val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Unconfined)
        val parentKey = mutableStateOf<String?>(null); val search = mutableStateOf("most"); val parentSearch = mutableStateOf("")
        val vodGroup = mutableStateOf("Domaće"); val parentGroup = mutableStateOf(""); val show = mutableStateOf<TvChannel?>(null)
        val restore = mutableStateOf<String?>("x"); val playing = mutableStateOf(""); val selected = mutableStateOf<TvChannel?>(null)
        val controls = mutableStateOf(true); val full = mutableStateOf(false)
        fun select(c: TvChannel) = VodSelectAction(c, vodKey(c), scope, parentKey, search, parentSearch, vodGroup, parentGroup, show, restore, androidx.compose.foundation.lazy.grid.LazyGridState(), playing, selected, controls, full)()
        // A card with neither a URL nor a seriesId changes nothing.
        select(TvChannel("Blank", ""))
        assertTrue(playing.value.isEmpty() && !full.value && show.value == null)
        val series = TvChannel("S", "", seriesId = "301")
        // Opening a series saves the current search and group as the parent state, records the
        // series key, clears search and clears restore.
        select(series)
        assertEquals(series, show.value)
        assertEquals(listOf("series:301", "most", "Domaće", ""), listOf(parentKey.value, parentSearch.value, parentGroup.value, search.value))
        assertNull(restore.value)
        val film = TvChannel("F", "http://x/f.mp4")
        // A film plays full screen with controls hidden and becomes the selected channel; playing
        // holds its vodKey.
        select(film)
        assertEquals(vodKey(film), playing.value)
        assertTrue(full.value && !controls.value && selected.value == film)
    }

    @Test fun anArchiveEntryWithoutAServerStartTunesNothing() {
        val live = Live()
        val archiveChannel = mutableStateOf<TvChannel?>(TvChannel("N1", "http://x/n1.ts", streamId = "102", archiveDays = 7))
        val status = mutableStateOf(""); val alt = mutableStateOf(true)
        fun tune(e: GuideEntry) = ArchiveTuneAction(e, archiveChannel, mutableStateOf(profile), status, listOf(), prefs, live.archiveFromBrowser, live.side, live.archiveUrl, live.archiveEntry, live.visits, live.recent, live.tab, live.group, live.search, live.selected, live.lastLive, live.armedUrl, live.fullScope, live.full, live.channels, live.favorites, live.sort, live.retry, live.banner, live.info, alt).invoke()
        // With no serverStart the entry gives no archive link, so only the status message is set
        // and nothing is selected.
        tune(GuideEntry(0, 3_600_000, "t"))
        assertEquals("Snimka nema valjanu adresu.", status.value)
        assertNull(live.selected.value)
        val entry = GuideEntry(0, 3_600_000, "t", "2026-12-16:20-00", true)
        tune(entry)
        // With a serverStart, the timeshift URL is set, archiveFromBrowser stays true, the side
        // panel is cleared and alt turns false.
        assertTrue(live.archiveUrl.value!!.contains("/timeshift/") && live.archiveFromBrowser.value && live.side.value.isEmpty() && !alt.value)
        assertEquals(entry, live.archiveEntry.value)
    }
}
