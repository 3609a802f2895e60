/*
 * Runs the tool screens through MainActivity with the media store stubbed: clock sync from a
 * photographed code, recording and deleting a walk, settings persistence, and the paywall for a
 * free user. The local go helper matches by text or by content description, and like the shared
 * tap it only taps enabled nodes. Outcomes are checked on the application state, on a Settings
 * object rebuilt from disk, and on activities recorded by Robolectric.
 */
package app.unroll.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.unroll.MainActivity
import app.unroll.UnrollApplication
import app.unroll.core.ClockSync
import app.unroll.core.ShotMeta
import app.unroll.core.TiffBuilder
import app.unroll.core.TiffBuilder.Entry
import app.unroll.data.AlbumMode
import app.unroll.data.Disk
import app.unroll.data.Settings
import app.unroll.stubs.FolderDocuments
import app.unroll.stubs.MediaStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class ToolsFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = (rule.activity.application as UnrollApplication).state

    @Before fun setUp() { MediaStoreStub.register() }

    /** Scrolls to the first node with [text] (or content description [desc]) and taps it. */
    private fun go(text: String? = null, desc: String? = null) {
        // A lambda, so the nodes are queried again after the wait, when the tree may have changed.
        val nodes = { rule.onAllNodes((if (desc != null) hasContentDescription(desc) else hasText(text!!)) and isEnabled()) }
        rule.until(text ?: desc!!) { nodes().fetchSemanticsNodes().isNotEmpty() }
        // The scroll failure is swallowed for nodes that are not in a scrolling container.
        nodes().onFirst().run { runCatching { performScrollTo() }; performClick() }
    }

    @Test fun clockSyncReadsTheCodeInTheNewestShotAndKeepsTheOffset() {
        // The code's time is one hour before now, in epoch seconds.
        val truth = System.currentTimeMillis() / 1000 - 3600
        val m = ClockSync.matrix(truth, 300)
        // Pixel index it maps to x = it % 300 and y = it / 300, and is black wherever the matrix
        // bit is set.
        val px = IntArray(300 * 300) { if (m[it % 300, it / 300]) Color.BLACK else Color.WHITE }
        val base = ByteArrayOutputStream().also {
            Bitmap.createBitmap(px, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it)
        }.toByteArray()
        // The camera's clock reads 3m 12s later than the code it photographed.
        val taken = ShotMeta.EXIF_DATE.format(Instant.ofEpochSecond(truth + 192).atZone(ZoneOffset.UTC))
        val card = File(rule.activity.cacheDir, "card")
        File(card, "DCIM/100_FUJI").mkdirs()
        // IFD0 carries Make and Model. The EXIF list carries DateTimeOriginal with an
        // OffsetTimeOriginal of +00:00, so the taken time reads as UTC.
        File(card, "DCIM/100_FUJI/DSCF0001.JPG").writeBytes(TiffBuilder.jpeg(base, TiffBuilder.exifTIFF(
            listOf(Entry.ascii(0x10f, "FUJIFILM"), Entry.ascii(0x110, "X100VI")),
            listOf(Entry.ascii(0x9003, taken), Entry.ascii(0x9011, "+00:00")))))

        go("Clock sync")
        rule.until("no camera yet") { rule.shows("Open a camera to read") }
        // The camera's card opens while the screen waits (as a USB camera's session would).
        rule.runOnUiThread { app.openFolder(FolderDocuments.register(card)) }
        go("Read from Fujifilm X100VI")
        // Taken time minus code time is 192 s, which is 3m 12s, shown as fast because the camera
        // reads later.
        rule.until("answer") { rule.shows("X100VI: 3m 12s fast") }
        // The offset is kept in seconds, keyed by model.
        assertEquals(mapOf("X100VI" to 192.0), app.settings.clockOffsets)
    }

    @Test fun aWalkStartsStopsAndIsDeleted() {
        // Location permission is granted up front so the walk can start; no fixes arrive, so the
        // list shows "0 fixes".
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        go(desc = "Start walk")
        rule.until("recording") { rule.shows("RECORDING") && app.walks.isRecording }
        go(desc = "Stop walk")
        rule.until("stopped") { !app.walks.isRecording && app.walks.walks.single().end != null }
        go("Walks")
        rule.until("listed") { rule.shows("0 fixes", substring = true) }
        go(desc = "Delete")
        rule.until("deleted") { rule.shows("No walks yet. Start one from Home.") }
        assertEquals(0, app.walks.walks.size)
    }

    @Test fun settingsPersist() {
        go(desc = "Settings")
        go("Include RAW")
        go(AlbumMode.entries.last().label)
        rule.until("saved") { !app.settings.includeRAW }
        // A fresh Settings reading from Disk shows that both changes were written out, not only
        // held in memory.
        val again = Settings(rule.activity, Disk(rule.activity))
        assertFalse(again.includeRAW)
        assertEquals(AlbumMode.entries.last(), again.albumMode)
    }

    @Test fun aFreeUsersPaywallShowsPricesAndCannotBuy() {
        go("FREE TODAY")
        // The plans show their fallback prices, and tapping them (disabled) buys nothing.
        for (plan in listOf("Yearly · $14.99", "Lifetime · $29.99")) {
            rule.until(plan) { rule.shows(plan) }
            // Tapped directly rather than through go, because the plan buttons are disabled and go
            // waits for enabled nodes.
            rule.onAllNodesWithText(plan).onFirst().run { runCatching { performScrollTo() }; performClick() }
        }
        // Gives any reaction to the taps one second of Compose time before checking that nothing
        // happened.
        rule.mainClock.advanceTimeBy(1000)
        assertFalse(app.pro.isPro || app.pro.purchasing)
        assertNull(app.pro.message)
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }
}
