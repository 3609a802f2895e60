/*
 * Drives the frame studio, the recap card and the recipe library through MainActivity, with a
 * fresh media store stub for each test. Results are judged by ".jpg" files written into the stub,
 * by settings and the screen stack on the application state, and by activities that Robolectric
 * records as started. Screens are reached with go, which waits for an enabled node with the given
 * text and taps it, and with back, which acts like the system back button.
 */
package app.unroll.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.unroll.MainActivity
import app.unroll.UnrollApplication
import app.unroll.core.DemoRoll
import app.unroll.core.FrameAspect
import app.unroll.core.FrameStyle
import app.unroll.core.TiffBuilder
import app.unroll.stubs.MediaStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StudioFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var store: MediaStoreStub
    private val app get() = (rule.activity.application as UnrollApplication).state

    @Before fun setUp() { store = MediaStoreStub.register() }

    /** The JPEGs saved to the media store. */
    private fun saved() = store.root.walk().filter { it.name.endsWith(".jpg") }.toList()

    /** Waits for [text], scrolls it into view (in a scrolling column) and taps it. */
    private fun go(text: String, substring: Boolean = false) = rule.tap(text, substring)

    /**
     * Goes through the activity's dispatcher, so it pops screens the same way a system back press
     * would.
     */
    private fun back() = rule.activity.onBackPressedDispatcher.onBackPressed()

    /** Opens the demo roll and its first frame in the pager. */
    private fun openFirstShot() {
        go("Open the demo roll", substring = true)
        // An exact "JPG" match taps a JPG-only frame badge, which opens that frame in the pager.
        go("JPG")
        rule.until("pager") { rule.shows("Frame") }
    }

    @Test fun frameStudioOpensFromAShot() {
        openFirstShot()
        go("Frame")
        rule.until("studio") { rule.shows("RATIO") && rule.shows("Caption Bar") }
        go("9:16")
        // Tapping 9:16 must be stored in settings as the STORY aspect.
        rule.until("aspect kept") { app.settings.frameOptions.aspect == FrameAspect.STORY }
    }

    @Test fun pickedPhotoIsFramedAndSavedFullSize() {
        // A 2000×1500 photo of one solid colour, so the 1:1 result can be checked against the
        // source width.
        val photo = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
        val base = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val file = File(rule.activity.cacheDir, "picked.jpg")
        // The JPEG is wrapped with EXIF from the demo roll's first frame spec, so the studio has
        // metadata to caption.
        file.writeBytes(TiffBuilder.jpeg(base, DemoRoll.exif(DemoRoll.spec(0))))
        go("Frame")
        // The Frame tile launches a picker for a result; the recorded intent is answered with the
        // file's URI as RESULT_OK.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        go("Caption Bar")
        go("1:1")
        rule.until("options kept") { app.settings.frameOptions.let { it.style == FrameStyle.CAPTION && it.aspect == FrameAspect.SQUARE } }
        go("Save")
        // Saving must both write a JPEG and close the studio, which leaves the screen stack empty.
        rule.until("saved and closed") { saved().isNotEmpty() && app.stack.isEmpty() }
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(saved()[0].path, it) }
        // With a 1:1 aspect and a caption bar, the output must be square and at least as wide as
        // the 2000 px source, so the photo is not scaled down.
        assertTrue("${size.outWidth}x${size.outHeight}", size.outWidth >= 2000 && size.outWidth == size.outHeight)
    }

    @Test fun recapCardIsSaved() {
        go("Open the demo roll", substring = true)
        // Waits for the scan to finish before opening the overflow menu.
        rule.until("roll") { app.session?.scanComplete == true }
        rule.onNodeWithContentDescription("More").performClick()
        go("Make a recap card")
        go("Save to photos")
        rule.until("recap saved and closed") { saved().isNotEmpty() && app.stack.isEmpty() }
    }

    @Test fun recipeIsRenamedSharedAndDeleted() {
        openFirstShot()
        go("Import")
        // Importing a Fujifilm frame records its recipe; the two back presses then return to home.
        rule.until("recipe recorded") { app.recipes.items.isNotEmpty() }
        back(); back()
        go("Recipes")
        go("×1", substring = true)
        rule.until("detail") { rule.shows("Share card") }
        // The rename is typed into the detail screen's editable node, and going back must show the
        // new name in the list.
        rule.onNode(hasSetTextAction()).performTextReplacement("Street")
        back()
        rule.until("renamed in the list") { rule.shows("Street") }
        go("Street")
        go("Share card")
        rule.until("share sheet") { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        // Sharing opens a chooser whose wrapped intent is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)?.action)
        go("Delete")
        rule.until("deleted") { app.recipes.items.isEmpty() && rule.shows("Recipes are recorded as you import Fujifilm shots.") }
    }
}
