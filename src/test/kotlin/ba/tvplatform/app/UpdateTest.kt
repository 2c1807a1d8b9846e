/*
 * Tests the update flow against the stub's update feed; each test changes its answer with
 * setUpdateOverride and setBeta. check() opens the device settings and asks for a manual check,
 * while the release dialog also appears by itself at start. Overrides stay in place until
 * clearOverrides(), so later checks in a test still see earlier overrides unless a key is
 * overwritten.
 */
package ba.tvplatform.app

import android.content.Intent
import android.provider.Settings as AndroidSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTestBase() {
    private fun check() {
        click("POSTAVKE"); click("Uređaj"); click("Provjeri ažuriranje")
    }

    /**
     * Runs StubHost.signLikeServedApk on the UI thread. The tests call it before any download they
     * expect to reach the installer.
     */
    private fun allowInstall() = rule.runOnUiThread { StubHost.signLikeServedApk(rule.activity) }

    @Test fun aNewReleaseIsDownloadedVerifiedAndHandedToTheInstaller() {
        waitText("KING TV 0.7.2")
        assertTrue(shown("Brže učitavanje kanala"))
        // With install permission refused, Ažuriraj must ask for it and open the unknown-sources
        // settings screen.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(false)
        click("Ažuriraj")
        waitText("Dopustite instaliranje pa ponovno pritisnite Ažuriraj.")
        assertEquals(AndroidSettings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(rule.activity.application).nextStartedActivity.action)
        allowInstall()
        click("Ažuriraj")
        waitText("Potvrdite instalaciju.")
        // On success, the APK is offered through a content URI in an ACTION_VIEW intent with the
        // package-archive MIME type.
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://app.kingtv.android.updates/updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test fun aWrongHashOrAForeignUrlFailsAndLaterWaitsForANewerVersion() {
        waitText("KING TV 0.7.2")
        allowInstall()
        // The hash "00" does not match the digest the stub computes for the served file, so
        // verification must fail.
        StubHost.server.setUpdateOverride("sha256", "00")
        check()
        click("Ažuriraj")
        waitText("Nadogradnja nije uspjela. Pokušajte ponovno.")
        StubHost.server.clearOverrides()
        // The download URL now points at a loopback port the test expects to be closed, so the
        // download fails.
        StubHost.server.setUpdateOverride("url", "http://127.0.0.1:9/release-23.apk")
        check()
        click("Ažuriraj")
        waitText("Nadogradnja nije uspjela. Pokušajte ponovno.")
        click("Kasnije")
        until("the dialog hidden") { !shown("KING TV 0.7.2") }
        val served = StubHost.server.requests("/downloads/update.json")
        // Advancing the main clock by one hour triggers the periodic check. The postponed dialog
        // must stay hidden after it, while a fresh start shows it again.
        rule.mainClock.advanceTimeBy(60 * 60 * 1000L)
        until("the hourly check") { StubHost.server.requests("/downloads/update.json") > served }
        StubHost.settle(rule)
        expect("the hourly check keeps the release postponed", !shown("KING TV 0.7.2"))
        rule.activityRule.scenario.recreate()
        waitText("KING TV 0.7.2")
    }

    @Test fun nothingNewerSaysSoABetaWinsAndAMandatoryReleaseHidesTheApp() {
        waitText("KING TV 0.7.2")
        click("Kasnije")
        // With versionCode 22, the feed offers nothing newer, so the manual check says so.
        StubHost.server.setUpdateOverride("versionCode", 22)
        check()
        waitText("Imate najnoviju verziju.")
        click("U redu")
        val served = StubHost.server.requests("/downloads/update.json")
        rule.activityRule.scenario.recreate()
        // The same answer at start must show no message.
        until("the check at the new start") { StubHost.server.requests("/downloads/update.json") > served }
        StubHost.settle(rule)
        expect("the check at the new start is silent", !shown("Imate najnoviju verziju."))
        // A beta with code 24 is newer than the feed's 22, so the dialog shows a release name
        // other than the usual one.
        StubHost.server.setBeta(24)
        check()
        until("the beta") { StubHost.texts(rule).any { it.startsWith("KING TV ") && it != "KING TV 0.7.2" } }
        // setBeta(null) turns the beta off, even if a beta file exists, before the mandatory 23 is
        // served.
        StubHost.server.setBeta(null)
        StubHost.server.setUpdateOverride("versionCode", 23)
        StubHost.server.setUpdateOverride("mandatory", true)
        check()
        // A mandatory release shows its dialog with the tab bar gone and no Kasnije button to
        // postpone it.
        until("the app hidden") { shown("KING TV 0.7.2") && !shown("POSTAVKE") }
        assertFalse(shown("Kasnije"))
    }
}
