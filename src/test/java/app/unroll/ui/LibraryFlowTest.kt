/*
 * Exercises the library screen on the demo roll. setUp registers a fresh media store stub, opens
 * the demo roll from home and waits until the whole 42-frame scan is done. Each test then acts
 * through the UI and checks the application's session, quota and navigation stack. Grid cells are
 * counted by text containing "JPG", which matches both the JPG and JPG+RAW badges, and saved files
 * are listed under the stub's DCIM folder.
 */
package app.unroll.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import app.unroll.MainActivity
import app.unroll.Screen
import app.unroll.UnrollApplication
import app.unroll.stubs.MediaStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi") // tall enough for all 12 picks
class LibraryFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var store: MediaStoreStub
    private val app get() = (rule.activity.application as UnrollApplication).state
    private fun saved() = File(store.root, "DCIM").walk().filter { it.isFile }.map { it.name }.toList()
    /**
     * Substring match counts one node per frame badge, whether "JPG" or "JPG+RAW".
     */
    private fun cells() = rule.onAllNodesWithText("JPG", substring = true).fetchSemanticsNodes().size

    @Before fun setUp() {
        store = MediaStoreStub.register()
        rule.tap("Open the demo roll", substring = true)
        rule.until("library") { rule.shows("X100VI · Demo Roll") && rule.shows("DEMO · 42 FRAMES") && app.session!!.scanComplete }
    }

    @Test fun demoRollFiltersAndDisconnects() {
        val picks = app.session!!.shots.count { it.isKeeper }
        // Before filtering there must be more cells than picks, so the later equality shows that
        // the filter actually narrowed the grid.
        rule.until("all cells") { cells() > picks }
        rule.tap("Picks")
        rule.until("picks only") { cells() == picks }
        rule.onNodeWithContentDescription("More").performClick()
        rule.tap("Disconnect")
        rule.until("home") { rule.shows("Open the demo roll", substring = true) }
        assertNull(app.session)
    }

    @Test fun selectedFramesImportAndTheHudReportsTheRun() {
        // Long-pressing selects the first JPG+RAW frame and the first JPG-only frame: two frames
        // that hold three files.
        for (badge in listOf("JPG+RAW", "JPG")) rule.onAllNodesWithText(badge).onFirst().performTouchInput { longClick() }
        rule.tap("Import 2 selected")
        rule.until("HUD") { rule.shows("2 saved to your library") }
        // A JPG+RAW pair plus one JPG gives 3 files, and the quota of 10 drops by one per frame to
        // 8.
        assertEquals(3, saved().size)
        assertEquals(8, app.quota.remaining)
    }

    @Test fun pagerShowsAFramesInfoAndImportsIt() {
        rule.onAllNodesWithText("JPG+RAW").onFirst().performClick()
        rule.until("pager") { app.stack.lastOrNull() is Screen.Detail }
        val d = app.stack.last() as Screen.Detail
        val m = d.shots.first { it.id == d.startId }.meta!!
        for (t in listOf(m.cameraName, m.apertureText!!, m.shutterText!!, m.recipe!!.filmSimulation)) rule.until(t) { rule.shows(t) }
        rule.tap("Import JPG + RAW")
        rule.until("imported") { rule.shows("In library") }
        // One JPG+RAW frame saves both of its files.
        assertEquals(2, saved().size)
    }
}
