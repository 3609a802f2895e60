package app.unroll

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import app.unroll.core.HeaderParser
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
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.net.URI
import java.time.Duration

/**
 * The app's start under Robolectric (README's start command; `mvn test` leaves it out). Builds
 * MainActivity with the stand-ins registered and lets it settle, then taps the labels of
 * -Dtap="A|B|…" in order (a text, else a content description; "long:A" long-presses); after the
 * start and after each tap it saves a screenshot under target/start/ and prints the texts on
 * screen. -Dcard=DIR and -Dphoto=FILE answer the folder and photo pickers, and the permissions
 * asked for are granted; -Dcamera=DIR attaches the stand-in USB camera (at the start, or at the label
 * "camera"), -Dricoh=DIR serves a folder as the Ricoh GR, -Dphone=DIR puts its JPEGs in the media
 * store as phone photos, and -Dgps=FILE gives a line "lat,lon" as a GPS fix each step while a walk
 * records.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMtpDevice::class], qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val out = File("target/start")
    private val gps = System.getProperty("gps")?.let { File(it).readLines().filter { l -> l.isNotBlank() } }.orEmpty().toMutableList()

    @Test fun start() {
        val app = rule.activity.application
        MediaStoreStub.register()
        System.getProperty("ricoh")?.let {
            RicohCameraStub.start(File(it), "RICOH GR III", port = URI(System.getProperty("unroll.ricoh.base")).port)
        }
        System.getProperty("phone")?.let { dir -> File(dir).listFiles { f -> f.extension.lowercase() in setOf("jpg", "jpeg") }!!.forEach(::phonePhoto) }
        val taps = System.getProperty("tap").orEmpty().split('|').filter { it.isNotBlank() }
        val camera = { System.getProperty("camera")?.let { FakeCamera.attach(app, File(it)) } }
        if ("camera" !in taps) camera()
        out.deleteRecursively(); out.mkdirs()
        step(0, "start")
        taps.forEachIndexed { i, label ->
            if (label == "camera") camera() else tap(label.removePrefix("long:"), long = label.startsWith("long:"))
            answerPicker()
            step(i + 1, label)
        }
    }

    /** Taps (or long-presses) the first node whose text equals, then contains, [label]; else whose content description does. */
    private fun tap(label: String, long: Boolean) {
        val matches = listOf(
            rule.onAllNodesWithText(label), rule.onAllNodesWithText(label, substring = true),
            rule.onAllNodesWithContentDescription(label), rule.onAllNodesWithContentDescription(label, substring = true),
        )
        val node = (matches.firstOrNull { it.fetchSemanticsNodes().isNotEmpty() } ?: matches[0]).onFirst()
        runCatching { node.performScrollTo() }
        if (long) node.performTouchInput { longClick() } else node.performClick()
    }

    /** Answers a picker with -Dcard or -Dphoto, and grants the permissions the app asks for, as the system would. */
    private fun answerPicker() {
        val started = shadowOf(rule.activity).nextStartedActivityForResult ?: return
        if (started.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            val asked = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            shadowOf(rule.activity.application).grantPermissions(*asked)
            return shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size)))
        }
        val uri = if (started.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) System.getProperty("card")?.let { FolderDocuments.register(File(it)) }
            else System.getProperty("photo")?.let { Uri.fromFile(File(it)) }
        shadowOf(rule.activity).receiveResult(started.intent, if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent().setData(uri))
    }

    /** While a walk records, moves the clock past the recorder's 5 s minimum and gives the next -Dgps line as a fix. */
    private fun feedFix() {
        if (!(rule.activity.application as UnrollApplication).state.walks.isRecording) return
        val (lat, lon) = gps.removeFirstOrNull()?.split(',')?.map { it.trim().toDouble() } ?: return
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Puts [file] into the media store as a phone photo, taken at its EXIF DateTimeOriginal (else the file's time). */
    private fun phonePhoto(file: File) {
        val bytes = file.readBytes()
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name); put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/")
            put(MediaStore.MediaColumns.DATE_TAKEN, HeaderParser.parse(bytes).meta.captureDate()?.toEpochMilli() ?: file.lastModified())
        }
        val resolver = rule.activity.contentResolver
        resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!)!!.use { it.write(bytes) }
    }

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** Waits until the screen's texts hold still for 3 s (at most 60 s), then shoots and prints it. */
    private fun step(n: Int, label: String) {
        feedFix()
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
