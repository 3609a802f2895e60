package app.unroll

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.unroll.stubs.FakeCamera
import app.unroll.stubs.FolderDocuments
import app.unroll.stubs.MediaStoreStub
import app.unroll.stubs.RicohCameraStub
import app.unroll.stubs.ShadowMtpDevice
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI

/**
 * The app's start under Robolectric (README's start command; `mvn test` leaves it out). Builds
 * MainActivity with the stand-ins registered and lets it settle, then taps the labels of
 * -Dtap="A|B|…" in order; after the start and after each tap it saves a screenshot under
 * target/start/ and prints the texts on screen. -Dcard=DIR and -Dphoto=FILE answer the folder and
 * photo pickers, -Dcamera=DIR attaches the stand-in USB camera, -Dricoh=DIR serves a folder as the
 * Ricoh GR.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMtpDevice::class], qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val out = File("target/start")

    @Test fun start() {
        val app = rule.activity.application
        MediaStoreStub.register()
        System.getProperty("ricoh")?.let {
            RicohCameraStub.start(File(it), "RICOH GR III", port = URI(System.getProperty("unroll.ricoh.base")).port)
        }
        System.getProperty("camera")?.let { FakeCamera.attach(app, File(it)) }
        out.deleteRecursively(); out.mkdirs()
        step(0, "start")
        System.getProperty("tap").orEmpty().split('|').filter { it.isNotBlank() }.forEachIndexed { i, label ->
            val exact = rule.onAllNodesWithText(label)
            val node = (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else rule.onAllNodesWithText(label, substring = true)).onFirst()
            runCatching { node.performScrollTo() }
            node.performClick()
            answerPicker()
            step(i + 1, label)
        }
    }

    private fun answerPicker() {
        val started = shadowOf(rule.activity).nextStartedActivityForResult ?: return
        val uri = if (started.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) System.getProperty("card")?.let { FolderDocuments.register(File(it)) }
            else System.getProperty("photo")?.let { Uri.fromFile(File(it)) }
        shadowOf(rule.activity).receiveResult(started.intent, if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent().setData(uri))
    }

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** Waits until the screen's texts hold still for 3 s (at most 60 s), then shoots and prints it. */
    private fun step(n: Int, label: String) {
        var last = emptyList<String>()
        var same = 0
        val end = System.currentTimeMillis() + 60_000
        while (same < 10 && System.currentTimeMillis() < end) {
            Thread.sleep(300); rule.mainClock.advanceTimeBy(300)
            val now = texts()
            same = if (now == last) same + 1 else 0
            last = now
        }
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File(out, "%02d-%s.png".format(n, label.replace(Regex("[^A-Za-z0-9]+"), "_")))
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── $n: $label → $file\n" + last.joinToString("\n") { "  $it" })
    }
}
