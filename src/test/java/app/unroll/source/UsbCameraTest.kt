/*
 * Runs the USB camera path end to end under Robolectric. ShadowMtpDevice stands in for MtpDevice,
 * and FakeCamera plugs in the DCIM/100_FUJI folder of a prepared demo roll as the camera's
 * storage. Tests add, move or delete files in that folder to act as shooting, then wait on the
 * application state's session for the catalogue, import, event or polling result. Call attach
 * before any session assertion, because it blocks until the session exists, is Ready and has
 * finished its scan.
 */
package app.unroll.source

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.unroll.UnrollApplication
import app.unroll.stubs.FakeCamera
import app.unroll.stubs.MediaStoreStub
import app.unroll.stubs.ShadowMtpDevice
import app.unroll.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMtpDevice::class])
class UsbCameraTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<UnrollApplication>()
    private val app get() = ctx.state
    /**
     * Lazy and blocking, so the suspending prepare runs once per test instance on first use,
     * before FakeCamera needs the folder.
     */
    private val roll by lazy { runBlocking { DemoRollWriter.prepare(ctx) } }
    private val dir get() = File(roll, "DCIM/100_FUJI")

    private fun attach(): CameraSession {
        FakeCamera.attach(ctx, roll)
        // Both conditions are waited for so that the counts below see the full 42-shot catalogue
        // rather than a partial scan.
        waitUntil("camera catalogue") { app.session?.status == SessionStatus.Ready && app.session!!.scanComplete }
        return app.session!!
    }

    @Test fun cameraCataloguesItsFilesAndImportsThroughMtp() {
        val store = MediaStoreStub.register()
        // Set before attach so that the eject wait at the end of this test applies to this
        // session.
        app.settings.autoEject = true
        val s = attach()
        assertEquals(SourceKind.USB, s.kind)
        assertEquals("X100VI", s.name)
        assertEquals(42, s.shots.size)
        assertEquals(14, s.shots.count { it.raw != null })
        assertEquals(6, s.shots.count { it.isLocked })
        assertEquals(setOf("X100VI", "X-T5"), s.shots.mapNotNull { it.meta?.model }.toSet())
        // The catalogue must already be ordered newest first by fileDate.
        assertEquals(s.shots.sortedByDescending { it.fileDate }, s.shots)

        val shot = s.shots.first { it.raw != null }
        app.importShots(listOf(shot))
        // The wait ends on either outcome, so a failed import shows up in the assertion below
        // instead of as a timeout.
        waitUntil("import", 20) { shot.importState == ImportState.Done || shot.importState is ImportState.Failed }
        assertEquals(ImportState.Done, shot.importState)
        // Files are keyed by extension, so the pair is expected to land as exactly one JPG and one
        // RAF.
        val saved = store.root.walk().filter { it.isFile }.associateBy { it.extension }
        assertArrayEquals(File(dir, shot.primary.name).readBytes(), saved.getValue("JPG").readBytes())
        assertArrayEquals(File(dir, shot.raw!!.name).readBytes(), saved.getValue("RAF").readBytes())
        // Auto-eject closes the camera once the run is over.
        waitUntil("eject") { (shot.primary.location as FileLocation.Mtp).camera.closed }
    }

    @Test fun newFilesJoinWhileOpenAndDetachFailsTheSession() {
        val s = attach()
        val jpg = File(dir, "DSCF4120.JPG")
        val tmp = File(ctx.cacheDir, "new").apply { mkdirs() }
        // Copied into the cache folder first, then moved in, so the camera folder never holds a
        // half-written file.
        fun shoot(name: String, from: File) =
            Files.move(from.copyTo(File(tmp, name)).toPath(), File(dir, name).toPath())
        shoot("DSCF9000.JPG", jpg)
        waitUntil("new shot") { s.shots.any { it.primary.name == "DSCF9000.JPG" } }
        // Fetched again by id so the later wait can see this shot's raw field fill in when the RAF
        // arrives.
        val added = s.shot(s.shots.first { it.primary.name == "DSCF9000.JPG" }.id)!!
        assertNull(added.raw)
        shoot("DSCF9000.RAF", File(dir, "DSCF4120.RAF"))
        waitUntil("late RAW") { added.raw?.name == "DSCF9000.RAF" }
        // 42 demo shots plus DSCF9000; the late RAF joins that shot instead of adding a 44th.
        assertEquals(43, s.shots.size)

        File(dir, "DSCF9000.JPG").delete()
        waitUntil("removed shot") { s.shots.none { it.primary.name == "DSCF9000.JPG" } }

        // Removing the device and broadcasting the detach must fail the session with
        // "Disconnected" and clear the attached device.
        FakeCamera.detach(ctx)
        waitUntil("detach") { s.status is SessionStatus.Failed }
        assertEquals(SessionStatus.Failed("Disconnected"), s.status)
        assertNull(app.usb.attached)
    }

    @Test fun aCameraWithoutEventsIsPolledForNewAndRemovedFiles() {
        // False makes ShadowMtpDevice.readEvent throw, which pushes the session into polling; the
        // finally block restores it because FakeCamera is a shared object.
        FakeCamera.events = false
        try {
            val s = attach()
            // One file appears and another disappears, so a single poll must catch both an
            // addition and a removal.
            File(dir, "DSCF4120.JPG").copyTo(File(dir, "DSCF9001.JPG"))
            File(dir, "DSCF4120.JPG").delete()
            // The poll waits 6 s between listings on the main looper's clock.
            waitUntil("poll") {
                // Each check moves the main looper on by 1 s, so the 6 s poll interval passes in
                // virtual time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                s.shots.any { it.primary.name == "DSCF9001.JPG" } && s.shots.none { it.primary.name == "DSCF4120.JPG" }
            }
            assertEquals(SessionStatus.Ready, s.status)
        } finally { FakeCamera.events = true }
    }

    @Test fun permissionIsAskedForThenDeniedOrGranted() {
        // Attached without permission, so no session may open until the permission answer arrives.
        FakeCamera.attach(ctx, roll, permission = false)
        waitUntil("attach") { app.usb.attached != null }
        FakeCamera.answerPermission(ctx, false)
        waitUntil("denied") { app.usb.authorization == UsbCameraService.Authorization.DENIED }
        assertNull(app.session)
        FakeCamera.answerPermission(ctx, true)
        waitUntil("granted") { app.session?.status == SessionStatus.Ready }
        // The camera is taken from a shot's MTP location before disconnecting, so its closed flag
        // can be checked afterwards.
        val camera = (app.session!!.shots.first().primary.location as FileLocation.Mtp).camera
        app.disconnect()
        assertTrue(camera.closed)
        assertNull(app.session)
        // A device that fails the MTP open reports it.
        FakeCamera.attach(ctx, File(ctx.cacheDir, "no-such-card"))
        // A folder that is not a directory makes ShadowMtpDevice.open return false, which must
        // surface as lastError with no session.
        waitUntil("open failure") { app.usb.lastError != null }
        assertNull(app.session)
    }
}
