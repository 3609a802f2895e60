package app.unroll

import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.unroll.core.HeaderParser
import app.unroll.data.AlbumMode
import app.unroll.data.AutoImportRule
import app.unroll.source.ImportState
import app.unroll.source.SessionStatus
import app.unroll.stubs.MediaStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DemoRollImportTest {
    private lateinit var store: MediaStoreStub
    private val app get() = ApplicationProvider.getApplicationContext<UnrollApplication>().state

    @Before fun setUp() { store = MediaStoreStub.register() }

    private fun openDemo() {
        app.openDemo()
        waitUntil("demo roll") { app.session?.status == SessionStatus.Ready && app.session!!.scanComplete }
    }

    @Test fun demoRollOpensWithItsMetadata() {
        openDemo()
        val s = app.session!!
        assertEquals("X100VI · Demo Roll", s.name)
        assertEquals(42, s.shots.size)
        assertEquals(14, s.shots.count { it.raw != null })
        assertEquals(setOf("X100VI", "X-T5"), s.shots.mapNotNull { it.meta?.model }.toSet())
        assertTrue(s.shots.any { it.rating > 0 })
        assertTrue(s.shots.all { it.meta?.recipe != null })
        assertTrue(app.walks.walks.any { it.isDemo })
    }

    @Test fun importPutsJpegAndRafIntoTheAlbum() {
        app.settings.albumMode = AlbumMode.PER_CAMERA
        openDemo()
        val shot = app.session!!.shots.first { it.raw != null }
        app.importShots(listOf(shot))
        waitUntil("import", 20) { shot.importState == ImportState.Done || shot.importState is ImportState.Failed }
        assertEquals(ImportState.Done, shot.importState)
        val folder = File(store.root, "DCIM/Unroll/" + shot.meta!!.cameraName)
        val names = folder.list()!!.sorted()
        assertEquals(2, names.size)
        assertEquals(names[0].substringBeforeLast('.'), names[1].substringBeforeLast('.'))
        assertNotNull(HeaderParser.parse(File(folder, names.first { it.endsWith(".JPG") }).readBytes()).meta.model)
        assertTrue(app.ledger.contains(shot.id))
        assertEquals(9, app.quota.remaining)
        assertEquals(1, app.importer.lastFinishedRun?.count)
        assertTrue(app.recipes.sorted.isNotEmpty())
    }

    @Test fun autoImportOfAFreeUserStopsAtTheQuota() {
        app.settings.autoImport = AutoImportRule.ALL_NEW
        openDemo()
        waitUntil("auto import") { !app.importer.isRunning && app.importer.lastFinishedRun != null }
        assertEquals(10, app.session!!.shots.count { it.importState == ImportState.Done })
        assertTrue(app.showPaywall)
        assertEquals(0, app.quota.remaining)
    }
}
