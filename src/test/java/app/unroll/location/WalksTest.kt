/*
 * Tests location features through the app's state under Robolectric. The walk recorder is fed
 * simulated location fixes, frames are imported through AppState into MediaStoreStub, and the
 * saved file's EXIF is read back to see which position was written. The sources are a recorded
 * walk, phone photos in the media store, and a per-model clock offset. The geotag and
 * borrowPhoneLocations settings decide which source is used. Each test works from t0, the current
 * time in whole seconds.
 */
package app.unroll.location

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.unroll.R
import app.unroll.UnrollApplication
import app.unroll.core.GpsInjector
import app.unroll.core.HeaderParser
import app.unroll.core.PhotoWalk
import app.unroll.core.ShotMeta
import app.unroll.core.TiffBuilder
import app.unroll.core.TiffBuilder.Entry
import app.unroll.core.baseJpeg
import app.unroll.data.Disk
import app.unroll.data.WalkStore
import app.unroll.importer.PhoneLocationLookup
import app.unroll.source.ImportState
import app.unroll.source.LocalSource
import app.unroll.stubs.MediaStoreStub
import app.unroll.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Instant
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class WalksTest {
    private val ctx = ApplicationProvider.getApplicationContext<UnrollApplication>()
    private val app get() = ctx.state
    private lateinit var store: MediaStoreStub
    /**
     * EXIF dates hold whole seconds, so t0 is truncated to let a time written through jpeg() read
     * back exactly equal.
     */
    private val t0 = System.currentTimeMillis() / 1000 * 1000
    private val min = 60_000L

    @Before fun setUp() { store = MediaStoreStub.register() }

    private fun grant() = shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun fix(lat: Double, lon: Double, t: Long, acc: Float = 5f) {
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = t; elapsedRealtimeNanos = t * 1_000_000; accuracy = acc })
        // Idling the main looper delivers the fix to the recorder's listener before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Records a walk through (10, 20) at t0 and (10.02, 20.04) two minutes later; a 150 m fix between is dropped. */
    private fun recordWalk(): PhotoWalk {
        grant()
        app.walks.startWalk()
        // The 150 m fix is the one the doc comment says is dropped; the other two are at t0 and t0
        // + 2 minutes.
        fix(10.0, 20.0, t0); fix(50.0, 50.0, t0 + min, acc = 150f); fix(10.02, 20.04, t0 + 2 * min)
        val walk = app.walks.current!!
        app.walks.stopWalk()
        return walk
    }

    /**
     * The capture date is formatted in UTC with an offset of +00:00, so the parsed capture time is
     * exactly at.
     */
    private fun jpeg(at: Long) = TiffBuilder.jpeg(baseJpeg(8, 8), TiffBuilder.exifTIFF(
        listOf(Entry.ascii(0x10f, "FUJIFILM"), Entry.ascii(0x110, "X100VI")),
        listOf(Entry.ascii(0x9003, ShotMeta.EXIF_DATE.format(Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC))),
            Entry.ascii(0x9011, "+00:00"))))

    private fun frame(at: Long) = File(ctx.cacheDir, "card").let { dir ->
        dir.mkdirs(); File(dir, "DSCF0001.JPG").writeBytes(jpeg(at))
        // Each call overwrites DSCF0001.JPG, so the scan always finds a single shot; its meta is
        // set from the same bytes.
        LocalSource.scan(dir).single().also { it.meta = HeaderParser.parse(jpeg(at)).meta }
    }

    /** Imports one frame through AppState; returns the saved file's metadata. */
    private fun import(at: Long, source: String?): ShotMeta {
        val shot = frame(at)
        if (source != null) assertEquals(source, app.locationSource(shot))
        app.importShots(listOf(shot))
        // Waits for any finished run; importShots runs on the main looper, which waitUntil keeps
        // idling.
        waitUntil("import") { app.importer.lastFinishedRun != null }
        assertEquals(ImportState.Done, shot.importState)
        // The import must leave exactly one file in DCIM/Unroll, and its parsed metadata is
        // returned.
        return HeaderParser.parse(File(store.root, "DCIM/Unroll").listFiles()!!.single().readBytes()).meta
    }

    private fun phonePhoto(at: Long, lat: Double, folder: String = "DCIM/Camera/") {
        val values = ContentValues().apply { put("_display_name", "P$at.jpg"); put("relative_path", folder); put("datetaken", at) }
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // The phone photo gets its latitude from GpsInjector with a longitude of 1.0, so tests
        // tell photos apart by latitude alone.
        ctx.contentResolver.openOutputStream(uri)!!.use { it.write(GpsInjector.inject(jpeg(at), lat, 1.0)!!) }
    }

    @Test fun aRecordedWalkGeotagsAFrameShotDuringIt() {
        val walk = recordWalk()
        // The walk starts and stops WalkService; each call pops the next recorded start or stop
        // intent.
        assertEquals(WalkService::class.java.name, shadowOf(ctx as Application).nextStartedService.component!!.className)
        assertEquals(WalkService::class.java.name, shadowOf(ctx as Application).nextStoppedService.component!!.className)
        assertEquals(listOf(10.0, 10.02), walk.points.map { it.lat })
        assertNull(app.walks.currentId)
        assertNotNull(app.walks.walks.single().end)
        val meta = import(t0 + min, "Location from your walk")
        // t0 + 1 minute is halfway between the two kept fixes, giving 10.01 and 20.02 rather than
        // the dropped fix.
        assertEquals(10.01, meta.latitude!!, 1e-6)
        assertEquals(20.02, meta.longitude!!, 1e-6)
        assertEquals(1, app.importer.lastFinishedRun!!.geotagged)

        // The service is built directly to check the small icon on its foreground notification.
        val service = Robolectric.buildService(WalkService::class.java, Intent()).create().startCommand(0, 1).get()
        assertEquals(R.drawable.ic_stat_unroll, shadowOf(service).lastForegroundNotification.smallIcon.resId)
    }

    @Test fun withGeotagOffTheFrameStaysUnplaced() {
        recordWalk()
        phonePhoto(t0 + min, 3.0)
        app.settings.geotag = false
        // A walk and a phone photo both cover the frame, yet with geotag off nothing is written
        // and geotagged is 0.
        assertNull(import(t0 + min, null).latitude)
        assertEquals(0, app.importer.lastFinishedRun!!.geotagged)
    }

    @Test fun borrowsThePositionOfTheNearestPhonePhotoWithinTwentyMinutes() {
        // Photos at -25, +10 and -4 minutes: -25 is past 20 minutes and -4 is the nearest, so 3.0
        // wins. The photo at t0 in Pictures/Unroll/ is not used, because 9.0 never comes back.
        phonePhoto(t0 - 25 * min, 1.0); phonePhoto(t0 + 10 * min, 2.0); phonePhoto(t0 - 4 * min, 3.0)
        phonePhoto(t0, 9.0, folder = "Pictures/Unroll/")
        assertEquals(3.0, import(t0, "Location from phone photos").latitude!!, 1e-6)
        assertEquals(1, app.importer.lastFinishedRun!!.geotagged)
        // 50 minutes before t0 the nearest photo is 25 minutes away, beyond the window.
        assertNull(PhoneLocationLookup.location(ctx, t0 - 50 * min))
    }

    @Test fun aClockOffsetMovesAFastCameraFrameOntoTheWalk() {
        recordWalk()
        app.settings.borrowPhoneLocations = false
        // t0 + 61 minutes is 59 minutes past the walk's last fix, and phone photos are off.
        assertEquals("No location", app.locationSource(frame(t0 + 61 * min)))
        // offset = EXIF − truth: the camera reads an hour fast.
        app.settings.setClockOffset("X100VI", 3600.0)
        // The 3600 s offset is taken off the EXIF time: 61 - 60 gives t0 + 1 minute, which
        // interpolates to 10.01.
        assertEquals(10.01, import(t0 + 61 * min, "Location from your walk").latitude!!, 1e-6)
    }

    @Test fun openWalksResumeOldOnesArePrunedDemoWalksAreReplaced() {
        val day = 24 * 60 * min
        // One walk ended 61 days ago, one 59 days ago; the third has no end.
        WalkStore(Disk(ctx)).update { listOf(PhotoWalk("old", t0 - 61 * day), PhotoWalk("recent", t0 - 59 * day, t0), PhotoWalk("open", t0)) }
        grant()
        val rebuilt = WalkRecorder(ctx, WalkStore(Disk(ctx)))
        // A fresh recorder drops the 61-day walk and resumes the open one as current.
        assertEquals(listOf("recent", "open"), rebuilt.walks.map { it.id })
        assertEquals("open", rebuilt.currentId)
        fix(10.0, 20.0, t0)
        // After the rebuild, a new fix is added to the resumed open walk.
        assertEquals(1, rebuilt.current!!.points.size)
        rebuilt.delete(rebuilt.walks.first())
        rebuilt.installDemoWalk(); rebuilt.installDemoWalk()
        // Deleting removes recent, and calling installDemoWalk twice still leaves one demo walk.
        assertEquals(listOf("open", "demo"), rebuilt.walks.map { it.id })
    }
}
