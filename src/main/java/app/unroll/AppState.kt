package app.unroll

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import app.unroll.billing.ProStore
import app.unroll.data.AutoImportRule
import app.unroll.data.Disk
import app.unroll.data.ImportLedger
import app.unroll.data.MetaCache
import app.unroll.data.Quota
import app.unroll.data.RecipeBook
import app.unroll.data.Settings
import app.unroll.data.WalkStore
import app.unroll.importer.ImportEngine
import app.unroll.location.WalkRecorder
import app.unroll.source.CameraSession
import app.unroll.source.DemoRollWriter
import app.unroll.source.LocalSource
import app.unroll.source.RicohSource
import app.unroll.source.SafSource
import app.unroll.source.SessionStatus
import app.unroll.source.Shot
import app.unroll.source.SourceKind
import app.unroll.source.UsbCameraService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The whole app's state and orchestration. */
class AppState(private val context: Context) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the rest.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val disk = Disk(context)
    val settings = Settings(context, disk)
    val ledger = ImportLedger(disk)
    val recipes = RecipeBook(disk)
    val quota = Quota(context)
    val pro = ProStore(context)
    val walks = WalkRecorder(context, WalkStore(disk))
    val usb = UsbCameraService(context)
    val metaCache = MetaCache(disk, scope)
    val importer = ImportEngine(this)

    /** Current camera session, or null when none is open. */
    var session by mutableStateOf<CameraSession?>(null)
        private set
    var showPaywall by mutableStateOf(false)
    var toast by mutableStateOf<String?>(null)

    /** Nav stack of pushed screens. */
    val stack = mutableStateListOf<Screen>()
    fun push(s: Screen) { stack.add(s) }
    /**
     * Returns false on an empty stack so the caller can handle back itself.
     */
    fun pop(): Boolean = if (stack.isNotEmpty()) { stack.removeAt(stack.lastIndex); true } else false

    init {
        usb.makeSession = { name -> CameraSession(SourceKind.USB, name, metaCache, ledger) }
        usb.onSession = {
            activate(it)
            watchReady(it)
        }
        usb.start()
        pro.start()
    }

    private fun activate(s: CameraSession) {
        // Only one session is open at a time, so the old one is closed first; the screen stack
        // belonged to it and is cleared. Clock sync waits for a camera to open, so it stays.
        session?.close()
        if (stack.lastOrNull() != Screen.ClockSync) stack.clear()
        s.onNewShots = { shots -> autoImport(shots) }
        val previousClose = s.onClose
        // Keeps any earlier close handler, and clears session only if it still points at this one,
        // so a stale session closing late cannot null out a newer one.
        s.onClose = { previousClose?.invoke(); if (session === s) session = null }
        session = s
    }

    private fun watchReady(s: CameraSession) {
        scope.launch {
            // Waits for the first terminal status; a Failed session ends the wait without
            // importing.
            val st = snapshotFlow { s.status }.first { it == SessionStatus.Ready || it is SessionStatus.Failed }
            // Skips auto-import if another session replaced this one while it was loading.
            if (st == SessionStatus.Ready && session === s) autoImport(s.shots)
        }
    }

    // ── opening things ───────────────────────────────────────────

    fun openFolder(tree: Uri) {
        val s = CameraSession(SourceKind.CARD, SafSource.displayName(tree), metaCache, ledger)
        s.status = SessionStatus.Cataloging(0)
        activate(s)
        scope.launch {
            val shots = runCatching { SafSource.scan(context, tree) }.getOrElse {
                // A failed scan leaves the session open in Failed and never auto-imports.
                s.status = SessionStatus.Failed("Couldn't read that folder: ${it.message}"); return@launch
            }
            finishOpen(s, shots, useCameraIdentity = true)
        }
    }

    fun openDemo() {
        val s = CameraSession(SourceKind.DEMO, "X100VI · Demo Roll", metaCache, ledger)
        s.status = SessionStatus.Cataloging(0)
        activate(s)
        scope.launch {
            val root = DemoRollWriter.prepare(context)
            walks.installDemoWalk()
            finishOpen(s, LocalSource.scan(root), useCameraIdentity = false)
        }
    }

    fun connectRicoh() {
        val s = CameraSession(SourceKind.WIFI, "Ricoh GR", metaCache, ledger)
        activate(s)
        scope.launch {
            try {
                val (model, shots) = RicohSource.connect(context)
                s.name = model
                s.replaceShots(shots)
                s.status = SessionStatus.Ready
            } catch (e: Exception) {
                s.status = SessionStatus.Failed("Couldn't reach the camera. Join the GR's Wi-Fi in Settings, then try again.")
            }
        }
    }

    /** After a scan: optionally takes the session name from the first frame's metadata, then auto-imports. */
    private suspend fun finishOpen(s: CameraSession, shots: List<Shot>, useCameraIdentity: Boolean) {
        // The first frame is read before replaceShots starts the scan workers, which would hold it
        // in flight and leave the loadMeta below without its meta.
        if (useCameraIdentity) shots.maxByOrNull { it.fileDate }?.let { s.loadMeta(it) }
        s.replaceShots(shots)
        s.status = SessionStatus.Ready
        // An empty scan still reaches autoImport, which then finds nothing to import.
        val probe = s.shots.firstOrNull()
        if (probe == null) {
            autoImport(s.shots)
            return
        }
        s.loadMeta(probe)
        if (useCameraIdentity) {
            val cameraName = probe.meta?.cameraName
            // The name is replaced only when the metadata has both a camera name and a model.
            if (cameraName != null && probe.meta?.model != null) {
                s.name = cameraName
            }
        }
        autoImport(s.shots)
    }

    fun disconnect() {
        val s = session ?: return
        if (s.kind == SourceKind.USB) usb.eject()
        s.close()
        session = null
        stack.clear()
    }

    // ── importing ────────────────────────────────────────────────

    /** Imports new, non-video shots by the auto-import rule; Keepers-only loads missing metadata to decide. */
    fun autoImport(shots: List<Shot>) {
        val rule = settings.autoImport
        if (rule == AutoImportRule.OFF) return
        if (!pro.isPro && rule == AutoImportRule.KEEPERS) return   // Keepers-only is a Pro choice
        // The session is read before the coroutine starts; if none is open, Keepers-only cannot
        // load metadata and falls back to whatever isKeeper reports.
        val s = session
        scope.launch {
            val todo = shots.filter { !it.wasImported && !it.isVideo }.filter { shot ->
                when (rule) {
                    AutoImportRule.KEEPERS -> {
                        if (shot.meta == null) s?.loadMeta(shot)
                        shot.isKeeper
                    }
                    else -> true
                }
            }
            if (todo.isNotEmpty()) importShots(todo)
        }
    }

    fun importShots(shots: List<Shot>) {
        val refused = importer.enqueue(shots)
        if (refused > 0) {
            // refused counts shots the importer would not queue.
            toast = "Free plan: 10 imports a day. $refused waiting for Pro."
            showPaywall = true
        }
    }

    // ── location ------------------------------------------------------

    /** The capture clock on this shot, with the camera's offset applied. */
    fun correctedDate(shot: Shot): Long =
        shot.captureDate.toEpochMilli() - (1000.0 * settings.clockOffset(shot.meta?.model)).toLong()

    /** Where this photo's location comes from, in order of priority. */
    fun locationSource(shot: Shot): String = when {
        shot.meta?.hasGPS == true -> "GPS in file"
        walks.location(correctedDate(shot)) != null -> "Location from your walk"
        settings.borrowPhoneLocations -> "Location from phone photos"
        else -> "No location"
    }
}
