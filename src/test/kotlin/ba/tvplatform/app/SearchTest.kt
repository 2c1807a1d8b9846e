/*
 * UI tests of the search box. Results are grouped by category with a count, and long groups page
 * behind a Prikaži još button. A query with no match shows an empty message. Picking a result
 * plays a channel full screen, plays a film, or opens a series.
 */
package ba.tvplatform.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchTest : AppTestBase() {
    private fun type(text: String) {
        // Clears the first text field before typing, so each query replaces the last one instead
        // of being appended; the 500 ms settle lets the results update.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
        StubHost.settle(rule, 500)
    }

    @Test fun resultsAreGroupedPagedAndOpenWhatIsPicked() {
        waitText("BHT 1")
        type("MUZIKA")
        waitText("Muzika · 7")
        assertTrue(shown("Prikaži još") && shown("Muzika Klasik") && !shown("Muzika Sevdah"))
        click("Prikaži još")
        until("the next page") { shown("Muzika Sevdah") && !shown("Prikaži još") }
        type("zzz")
        waitText("Nema rezultata")
        type("arena")
        waitText("Sport · 2")
        assertFalse(shown("Filmovi"))
        click("Arena Sport 2")
        until("the channel plays full screen") { playing()?.endsWith("/105.ts") == true && !shown("POSTAVKE") }
    }

    @Test fun aFilmPlaysAndASeriesOpens() {
        waitText("BHT 1")
        type("most")
        waitText("Domaći filmovi · 1")
        assertTrue(shown("Serije") && shown("Ljeto u Mostaru"))
        click("Ljeto u Mostaru")
        waitText("S01E01 · Dolazak")
        click("POČETNA")
        type("drini")
        click("Most na Drini")
        until("the film plays") { playing()?.endsWith("/201.mp4") == true }
    }
}
