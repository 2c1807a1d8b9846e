/*
 * Covers app start against the local stub server: first registration and the home catalogue, the
 * two ways a stored device identity is rejected, the cached catalogue when the provider is
 * unreachable, switching playlists, and how the logo loader sizes and caches images. Several tests
 * edit the device preferences and then call scenario.recreate(), so the next start reads the
 * edited values.
 */
package ba.tvplatform.app

import android.graphics.BitmapFactory
import android.view.WindowManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTestBase() {
    @Test fun startRegistersFetchesConfigAndShowsTheCatalogOnHome() {
        waitText("Nedavno dodani filmovi")
        listOf("POČETNA", "TV UŽIVO", "FILMOVI", "SERIJE", "Nastavi gledati", "Najgledaniji kanali", "Omiljeni kanali", "Kanali").forEach { assertTrue(it, shown(it)) }
        homeText("BHT 1")
        homeText("Arena Sport 1")
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, device.getString("id", "")!!.length)
        assertTrue(device.getString("token", "")!!.isNotBlank())
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test fun unassignedDeviceShowsItsIdAndAnUnauthorisedOneRegistersAnew() {
        waitText("BHT 1")
        val id = device.getString("id", "")
        // commit() writes synchronously, so the edited values are stored before the activity is
        // rebuilt.
        device.edit().putString("id", "00000000-0000-0000-0000-000000000000").putString("token", "x").commit()
        rule.activityRule.scenario.recreate()
        waitText("Uređaj još nije dodijeljen. ID uređaja: 00000000-0000-0000-0000-000000000000")
        // This is the real id with a wrong token. The stub server answers 401 for it, unlike the
        // 404 it gives an id it does not know, and the app must then register again.
        device.edit().putString("id", id).putString("token", "wrong").commit()
        rule.activityRule.scenario.recreate()
        // Both the token and the id must differ from the old ones, which shows a fresh
        // registration rather than a reused one.
        until("a new registration") { device.getString("token", "") != "wrong" && device.getString("id", "") != id }
        waitText("BHT 1")
    }

    @Test fun withoutTheProviderTheCachedCatalogStaysAndAMessageSaysWhy() {
        waitText("BHT 1")
        val config = org.json.JSONObject(device.getString("config", "")!!)
        // Only the first playlist's server changes, to a loopback port the test expects to have no
        // listener. The fetch fails, but the saved catalogue must still be shown.
        config.getJSONArray("playlists").getJSONObject(0).getJSONObject("profile").put("server", "http://127.0.0.1:9")
        device.edit().putString("config", config.toString()).commit()
        rule.activityRule.scenario.recreate()
        waitText("Nema veze s pružateljem: prikazan je spremljeni katalog.")
        assertTrue(shown("BHT 1"))
    }

    @Test fun playlistDialogSwitchesToTheSecondPlaylist() {
        waitText("BHT 1")
        click("☰ KING TV")
        waitText("KING TV · Aktivna")
        click("KING TV Regija")
        waitText("RTV Zenica")
        assertFalse(shown("BHT 1"))
        // The active playlist is saved by its id in globalPrefs.
        assertEquals("pl-regija", rule.activity.getSharedPreferences("globalPrefs", 0).getString("playlist", null))
        click("☰ KING TV Regija")
        waitText("KING TV Regija · Aktivna")
    }

    @Test fun logoIsLoadedOverHttpScaledAndCached() {
        val url = StubHost.server.baseUrl() + "/provider/logo/4242.png"
        val bitmap = runBlocking { logoBitmapLoader(url) }!!
        val raw = java.net.URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        // The loaded bitmap must be at most 256 px wide and no wider than the decoded original.
        assertTrue(bitmap.width in 1..256 && bitmap.width <= raw.width)
        val before = StubHost.server.requests("/provider/logo/4242")
        // The same instance, with no new request to the server, shows that the second call is
        // served from the cache.
        assertSame(bitmap, runBlocking { logoBitmapLoader(url) })
        assertEquals(before, StubHost.server.requests("/provider/logo/4242"))
        // A JSON address decodes to no image, which the loader reports as null.
        assertEquals(null, runBlocking { logoBitmapLoader(StubHost.server.baseUrl() + "/provider/api/catalog") })
    }
}
