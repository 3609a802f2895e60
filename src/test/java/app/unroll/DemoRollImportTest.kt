/*
 * Runs the demo roll end to end under Robolectric, with MediaStoreStub registered before each
 * test. Each test opens the demo session and uses waitUntil to poll until the session is ready and
 * fully scanned. It then drives imports through AppState and checks shot states, the files written
 * under DCIM/Unroll, the import ledger, the free quota, recipes and the metadata cache. The
 * expected numbers come from the demo roll's fixed contents: 42 shots, 14 with RAW, two camera
 * models and a free quota that starts at 10.
 */
package app.unroll

import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.unroll.core.HeaderParser
import app.unroll.core.ShotMeta
import app.unroll.data.AlbumMode
import app.unroll.data.AutoImportRule
import app.unroll.source.FileLocation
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
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DemoRollImportTest {
    private lateinit var store: MediaStoreStub
    /**
     * A getter that is evaluated on each use, so every test reads the state of the application
     * Robolectric built for it.
     */
    private val app get() = ApplicationProvider.getApplicationContext<UnrollApplication>().state

    /**
     * Registered before each test so that imported files land under store.root, where the
     * assertions look for them.
     */
    @Before fun setUp() { store = MediaStoreStub.register() }

    private fun openDemo() {
        app.openDemo()
        // Ready alone is not enough. The test also waits for the scan to finish, so every shot is
        // listed before the assertions run.
        waitUntil("demo roll") { app.session?.status == SessionStatus.Ready && app.session!!.scanComplete }
    }

    @Test fun demoRollOpensWithItsMetadata() {
        openDemo()
        val s = app.session!!
        assertEquals("X100VI · Demo Roll", s.name)
        // The counts and models are fixed by the demo roll. Every shot carries a recipe, and the
        // recipe test below relies on this when it groups shots.
        assertEquals(42, s.shots.size)
        assertEquals(14, s.shots.count { it.raw != null })
        assertEquals(setOf("X100VI", "X-T5"), s.shots.mapNotNull { it.meta?.model }.toSet())
        assertTrue(s.shots.any { it.rating > 0 })
        assertTrue(s.shots.all { it.meta?.recipe != null })
        assertTrue(app.walks.walks.any { it.isDemo })
    }

    @Test fun importPutsJpegAndRafIntoTheAlbum() {
        // Per-camera albums put copies in a folder named after the camera, which is the path
        // checked below.
        app.settings.albumMode = AlbumMode.PER_CAMERA
        openDemo()
        val shot = app.session!!.shots.first { it.raw != null }
        app.importShots(listOf(shot))
        // Waits for either outcome, with the larger limit of 20. A failure is then reported by the
        // assertion below rather than by a timeout.
        waitUntil("import", 20) { shot.importState == ImportState.Done || shot.importState is ImportState.Failed }
        assertEquals(ImportState.Done, shot.importState)
        val folder = File(store.root, "DCIM/Unroll/" + shot.meta!!.cameraName)
        val names = folder.list()!!.sorted()
        // Exactly two files, the JPEG and its RAF, sharing one base name. The JPEG must still
        // parse with camera metadata.
        assertEquals(2, names.size)
        assertEquals(names[0].substringBeforeLast('.'), names[1].substringBeforeLast('.'))
        assertNotNull(HeaderParser.parse(File(folder, names.first { it.endsWith(".JPG") }).readBytes()).meta.model)
        assertTrue(app.ledger.contains(shot.id))
        // One import spends one of the ten free imports.
        assertEquals(9, app.quota.remaining)
        assertEquals(1, app.importer.lastFinishedRun?.count)
        assertTrue(app.recipes.sorted.isNotEmpty())
    }

    @Test fun autoImportOfAFreeUserStopsAtTheQuota() {
        app.settings.autoImport = AutoImportRule.ALL_NEW
        openDemo()
        // With every new shot auto-imported on a free account, importing stops when the quota
        // reaches zero. Exactly ten shots end Done and the paywall is raised, and lastError labels
        // the assertion if the count differs.
        waitUntil("auto import") { !app.importer.isRunning && app.quota.remaining == 0 }
        assertEquals(app.importer.lastError, 10, app.session!!.shots.count { it.importState == ImportState.Done })
        assertTrue(app.showPaywall)
    }

    @Test fun autoImportOffAndKeepersForFreeUsersImportNothing() {
        // Both rules are checked by reopening the demo for each. KEEPERS is a Pro choice, so a
        // free user gets no imports under it either.
        for (rule in listOf(AutoImportRule.OFF, AutoImportRule.KEEPERS)) {
            app.settings.autoImport = rule
            openDemo()
            assertTrue(app.session!!.shots.none { it.importState != ImportState.None })
        }
    }

    @Test fun aFailingFileUsesNoQuotaAndCancelLetsTheFileInFlightFinish() {
        openDemo()
        // Three shots without RAW: one to break by deleting its file, and two for the cancel
        // check.
        val (bad, first, second) = app.session!!.shots.filter { it.raw == null }
        (bad.primary.location as FileLocation.Local).file.delete()
        app.importShots(listOf(bad))
        waitUntil("failure") { bad.importState is ImportState.Failed }
        // The failed copy spent no quota and the shot was left out of the ledger.
        assertEquals(10, app.quota.remaining)
        assertTrue(!app.ledger.contains(bad.id))
        // The first file is a pipe, so its copy waits in flight until the bytes are written.
        val pipe = (first.primary.location as FileLocation.Local).file
        val bytes = pipe.readBytes().also { pipe.delete() }
        // A named pipe makes any reader wait until a writer opens it and writes, so the copy of
        // the first shot stays in flight.
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        app.importShots(listOf(first, second))
        // The worker's start may be posted to the main looper: run tasks one at a time until it
        // holds the first shot.
        val end = System.currentTimeMillis() + 30_000
        while (app.importer.current == null && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).runOneTask()
        // Cancels while the first copy is blocked. That file must still finish, and the queued
        // second shot must never start.
        app.importer.cancelAll()
        // The saved bytes are written into the pipe to unblock the copy. The thread is a daemon so
        // it cannot keep the JVM alive.
        thread(isDaemon = true) { pipe.writeBytes(bytes) }
        waitUntil("run end") { !app.importer.isRunning }
        assertEquals(ImportState.Done, first.importState)
        // It was cancelled before it started, so the second shot stays at None.
        assertEquals(ImportState.None, second.importState)
    }

    @Test fun albumNamesDropCharactersAFolderCannotHold() {
        app.settings.albumMode = AlbumMode.PER_CAMERA
        openDemo()
        val (odd, blank) = app.session!!.shots.filter { it.raw == null }
        // Camera names are given a slash, a colon and quotes, and one name is only asterisks. The
        // expected folders are "ACME Z9 Pro" and the fallback "Camera".
        odd.meta = ShotMeta().apply { make = "ACME"; model = "ACME Z/9: \"Pro\"" }
        blank.meta = ShotMeta().apply { model = "***" }
        app.importShots(listOf(odd, blank))
        waitUntil("import") { !app.importer.isRunning }
        // Each shot's folder is found as the directory that holds its primary file name.
        assertEquals(listOf("ACME Z9 Pro", "Camera"), listOf(odd, blank).map { shot ->
            File(store.root, "DCIM/Unroll").listFiles()!!.first { d -> d.list()!!.any { it == shot.primary.name } }.name
        })
    }

    @Test fun recipesCountEachImportAndMetadataIsCachedAcrossAReopen() {
        openDemo()
        val sameLook = app.session!!.shots.filter { it.raw == null }
            .groupBy { it.meta!!.recipe!!.signature }.values.first { it.size >= 2 }.take(2)
        app.importShots(sameLook)
        waitUntil("import") { !app.importer.isRunning }
        assertEquals(2, app.recipes.sorted.first { it.id == sameLook[0].meta!!.recipe!!.signature }.count)
        // The cache file appears only after the save completes, so the test waits for it before
        // building a second AppState.
        waitUntil("meta cache saved") { File(ApplicationProvider.getApplicationContext<UnrollApplication>().filesDir, "meta-cache.json").exists() }
        // A fresh AppState loads the cache from disk, which shows that the model survived the
        // reopen.
        val reopened = AppState(ApplicationProvider.getApplicationContext())
        assertEquals(sameLook[0].meta!!.model, reopened.metaCache.get(sameLook[0].id)?.meta?.model)
    }
}
