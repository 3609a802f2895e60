/*
 * Drives the Wi-Fi camera flow end to end under Robolectric. setUp writes a card folder with two
 * JPEGs and a DNG that carries one of them as its preview, and RicohCameraStub serves that folder
 * over HTTP on one shared port. AppState's connectRicoh then builds a CameraSession, and the tests
 * check its shots, previews and imports against the files on disk. Every test goes through
 * connect, which runs the main looper until the session either fails or is ready with its scan
 * complete. Imports land under MediaStoreStub's root, and tearDown stops any stub that was
 * started.
 */
package app.unroll

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import app.unroll.core.TiffBuilder
import app.unroll.core.TiffBuilder.Entry
import app.unroll.media.Previews
import app.unroll.source.CameraSession
import app.unroll.source.ImportState
import app.unroll.source.SessionStatus
import app.unroll.stubs.MediaStoreStub
import app.unroll.stubs.RicohCameraStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class RicohWifiTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var store: MediaStoreStub
    private lateinit var card: File
    private var camera: RicohCameraStub? = null
    private val app get() = ApplicationProvider.getApplicationContext<UnrollApplication>().state

    companion object {
        /** RicohSource reads its base once, so every test serves on one port, set before it is first used. */
        private val port = System.getProperty("unroll.ricoh.base")?.let { URI(it).port }
            ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("unroll.ricoh.base", "http://127.0.0.1:$it/v1/") }
    }

    /**
     * IFD0 always carries the maker and model strings plus any extra entries; the second list
     * holds a fixed capture date, and the model string is what the tests read back as meta.model.
     */
    private fun exif(vararg ifd0: Entry) = TiffBuilder.exifTIFF(
        listOf(Entry.ascii(0x10f, "RICOH"), Entry.ascii(0x110, "RICOH GR III")) + ifd0,
        listOf(Entry.ascii(0x9003, "2024:06:01 12:00:00")))

    @Before fun setUp() {
        store = MediaStoreStub.register()
        card = tmp.newFolder("card")
        val dir = File(card, "100RICOH").apply { mkdirs() }
        val base = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        val jpeg = TiffBuilder.jpeg(base, exif())
        File(dir, "R0000020.JPG").writeBytes(jpeg)
        File(dir, "_R000019.JPG").writeBytes(jpeg)
        // A DNG: IFD0 with the camera's names and the JPEG as its preview, right after the TIFF.
        val head = exif(Entry.long(0x201, 0), Entry.long(0x202, jpeg.size)).size
        File(dir, "R0000020.DNG").writeBytes(exif(Entry.long(0x201, head), Entry.long(0x202, jpeg.size)) + jpeg)
    }

    @After fun tearDown() { camera?.stop() }

    private fun connect(model: String? = "RICOH GR III", ignoreRange: Boolean = false, serve: Boolean = true): CameraSession {
        if (serve) camera = RicohCameraStub.start(card, model, ignoreRange, port)
        app.connectRicoh()
        // Ready on its own is not enough, because the shot list may still be filling; the wait
        // also needs scanComplete, or it stops on Failed.
        waitUntil("camera") { app.session!!.status.let { it is SessionStatus.Failed || it == SessionStatus.Ready && app.session!!.scanComplete } }
        return app.session!!
    }

    @Test fun cameraRollListsPairsPreviewsAndImports() {
        val s = connect()
        assertEquals("RICOH GR III", s.name)
        // By RicohOrder's key (file number), newest first; stem order would put _R000019 first.
        assertEquals(listOf("R0000020.JPG", "_R000019.JPG"), s.shots.map { it.primary.name })
        assertEquals(listOf("R0000020.DNG", null), s.shots.map { it.raw?.name })
        assertEquals(listOf("RICOH GR III", "RICOH GR III"), s.shots.map { it.meta?.model })
        val shot = s.shots[0]
        // thumbnail is called for its side effect of setting shot.thumbnail, which is 320 wide;
        // large returns its bitmap, 1280 wide from the 1600-wide source.
        runBlocking { Previews.thumbnail(shot, s) }
        assertEquals(320, shot.thumbnail!!.width)
        assertEquals(1280, runBlocking { Previews.large(shot, s) }!!.width)

        app.importShots(listOf(shot))
        waitUntil("import", 20) { shot.importState == ImportState.Done || shot.importState is ImportState.Failed }
        assertEquals(ImportState.Done, shot.importState)
        val saved = store.root.walk().filter { it.isFile }.associateBy { it.name }
        assertEquals(setOf("R0000020.JPG", "R0000020.DNG"), saved.keys)
        val dng = File(card, "100RICOH/R0000020.DNG").readBytes()
        assertArrayEquals(dng, saved.getValue("R0000020.DNG").readBytes())
        // bytesInRun must equal both saved files' lengths summed, so the raw and the JPEG are both
        // counted.
        assertEquals(saved.values.sumOf { it.length() }, app.importer.bytesInRun)
    }

    @Test fun withoutTheCameraTheSessionFails() {
        // With serve false no stub listens on the port, so the session fails and its user-facing
        // message is compared verbatim.
        assertEquals(SessionStatus.Failed("Couldn't reach the camera. Join the GR's Wi-Fi in Settings, then try again."),
            connect(serve = false).status)
    }

    @Test fun aServerIgnoringRangeIsCutToTheAskedBytesAndAMissingModelReadsRicohGr() {
        val s = connect(model = null, ignoreRange = true)
        assertEquals("Ricoh GR", s.name)
        assertEquals(listOf("RICOH GR III", "RICOH GR III"), s.shots.map { it.meta?.model })
        val bytes = File(card, "100RICOH/R0000020.JPG").readBytes()
        // The stub sends the whole file despite the Range header, yet read(100, 50) must return
        // exactly bytes 100 to 149.
        assertArrayEquals(bytes.copyOfRange(100, 150), runBlocking { s.shots[0].primary.read(100, 50) })
    }
}
