package app.unroll.importer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.unroll.AppState
import app.unroll.UnrollApplication
import app.unroll.core.Fix
import app.unroll.core.GpsInjector
import app.unroll.core.HeaderParser
import app.unroll.core.ShotFormat
import app.unroll.core.ShotMeta
import app.unroll.data.AlbumMode
import app.unroll.source.ImportState
import app.unroll.source.Shot
import app.unroll.source.SourceKind

import java.io.FilterOutputStream

import kotlin.math.max

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Imports the queued shots, one at a time, into phone storage.
 *
 * Runs on the Main dispatcher because it drives state the UI reads
 * (progress bars); the actual byte copying happens on IO from there.
 *
 * A shot without its own location gets geotagged from the walk trail first,
 * falling back to the phone's own location history. RAW originals join their
 * JPEG as a second file. When a run finishes, a USB source is ejected if
 * auto-eject is on. Pro never burns the free quota.
 */
class ImportEngine(private val app: AppState) {
    /** Waiting imports. */
    var queue: List<Shot> by mutableStateOf(emptyList()) ; private set
    var current: Shot? by mutableStateOf(null); private set

    var completedInRun by mutableIntStateOf(0); private set
    var totalInRun by mutableIntStateOf(0); private set
    var bytesInRun by mutableLongStateOf(0); internal set
    var currentFraction by mutableDoubleStateOf(0.0); private set
    var lastError: String? by mutableStateOf(null)

    /** How the last finished run went. */
    var lastFinishedRun: RunSummary? by mutableStateOf(null)

    private var worker: Job? = null
    private var runStarted = 0L
    private var geotaggedInRun = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val isRunning: Boolean get() = current != null || queue.isNotEmpty()

    /**
     * Example: 3 of 8 done and the current shot at 0.5 gives 3.5 / 8, about 0.44.
     */
    val progress: Double get() = if (totalInRun == 0) 0.0 else
        (completedInRun + currentFraction) / totalInRun

    val throughputMBps: Double? get() {
        val t = (System.currentTimeMillis() - runStarted) / 1000.0
        // Null until bytes have moved and half a second has passed, so a tiny elapsed time cannot
        // yield a huge rate.
        return if (bytesInRun > 0 && t > 0.5) bytesInRun / (1024.0 * 1024.0) / t else null
    }

    /** Enqueue shots. Returns how many were not taken (the free quota). */
    fun enqueue(shots: List<Shot>): Int {
        // Shots already queued, in flight, done or imported before are dropped, as are repeats of
        // an id, so no shot is counted twice in totalInRun.
        val ready = shots
            .filter { it.importState != ImportState.Queued }
            .filterNot { current?.id == it.id || it.importState == ImportState.Done || it.wasImported }
            .distinctBy { it.id }
        var accepted = ready
        var over = 0
        if (!app.pro.isPro) {
            // Room left counts the queued shots and the one in flight, because quota is consumed
            // only when a shot finishes. Example: 10 remaining, 6 queued and 1 current leave room
            // for 3, so asking for 5 accepts 3 and returns 2.
            val roomLeft = max(0, app.quota.remaining - queue.size - if (current != null) 1 else 0)
            if (accepted.size > roomLeft) {
                over = accepted.size - roomLeft
                accepted = accepted.take(roomLeft)
            }
        }
        if (accepted.isEmpty()) return over

        // Counters reset only when nothing is queued or importing, so shots added mid-run extend
        // the same run and its progress bar.
        if (!isRunning) {
            completedInRun = 0; totalInRun = 0; bytesInRun = 0; geotaggedInRun = 0
            runStarted = System.currentTimeMillis()
        }
        accepted.forEach { it.importState = ImportState.Queued }
        queue = queue + accepted
        totalInRun += accepted.size
        startIfNeeded()
        return over
    }

    fun cancelAll() {
        queue.forEach { it.importState = ImportState.None }
        // Only waiting shots leave the run; the shot in flight still finishes and counts.
        totalInRun -= queue.size
        queue = emptyList()
    }

    private fun startIfNeeded() {
        // One worker drains the queue, and its loop picks up shots enqueued while it runs. A run
        // that ends before launch returns leaves its finished job here, so only an active one counts.
        if (worker?.isActive == true) return
        ImportService.start(UnrollApplication.context)
        worker = scope.launch {
            while (queue.isNotEmpty()) {
                val shot = queue.first()
                // The shot leaves the queue before its import starts; isRunning stays true through
                // current.
                queue = queue.drop(1)
                current = shot
                currentFraction = 0.0
                importOne(shot)
                completedInRun += 1
                currentFraction = 0.0
            }
            current = null
            lastFinishedRun = RunSummary(
                completedInRun,
                (System.currentTimeMillis() - runStarted) / 1000.0,
                geotaggedInRun,
            )
            // Cleared so the next enqueue launches a fresh worker.
            worker = null
            // The run is over; with auto-eject on, a USB source is ejected.
            if (app.settings.autoEject && app.session?.kind == SourceKind.USB) app.usb.eject()
        }
    }

    internal fun progress(shot: Shot, f: Double) {
        // A report posted from a copy thread can run after its shot finished; it is dropped.
        if (current !== shot) return
        currentFraction = f
        shot.importState = ImportState.Importing(f)
    }

    private suspend fun importOne(shot: Shot) {
        progress(shot, 0.0)
        val ctx = UnrollApplication.context
        try {
            val raw = shot.raw
            val hasRaw = app.settings.includeRAW && raw != null
            // With a RAW, the JPEG fills 0 to 0.5 of the bar and the RAW fills 0.5 to 1.
            val mainShare = if (hasRaw) 0.5 else 1.0   // JPEG gets its own half on the bar

            // Read metadata and preview from the file header when not known yet.
            if (shot.meta == null) {
                // Only the first 192 KiB is read. A failed read leaves meta null and the import
                // goes on with empty metadata.
                runCatching { shot.primary.read(0, HeaderParser.HEADER_LENGTH) }.getOrNull()?.let { head ->
                    withContext(Dispatchers.Default) { HeaderParser.parse(head) }.let {
                        shot.meta = it.meta; shot.preview = it.preview
                    }
                }
            }
            val meta = shot.meta ?: ShotMeta()
            val taken = app.correctedDate(shot)

            // Location: what the camera itself recorded beats everything;
            // then a walking trail we happen to hold; then the phone's own history,
            // behind its toggle. A shot we cannot place is imported all the same.
            var gps: Fix? = null
            if (meta.latitude == null || meta.longitude == null) {
                if (app.settings.geotag) {
                    gps = app.walks.location(taken)
                        ?: if (app.settings.borrowPhoneLocations)
                            withContext(Dispatchers.IO) { PhoneLocationLookup.location(ctx, taken) }
                        else null
                }
            }

            // Keep folder names safe for file paths (camera names can contain anything).
            val folder = when (app.settings.albumMode) {
                AlbumMode.SINGLE -> "DCIM/Unroll"
                AlbumMode.PER_CAMERA ->
                    "DCIM/Unroll/" + meta.cameraName.replace(Regex("[^A-Za-z0-9 ._-]"), "").trim()
                        .ifEmpty { "Camera" }
                AlbumMode.NONE -> "DCIM/Camera"
            }

            // Progress reports from the copy threads are applied on the main scope.
            val onMain: (Double) -> Unit = { f -> scope.launch { progress(shot, f) } }
            var geotagged = false

            val out = withContext(Dispatchers.IO) {
                // Inject GPS only when the JPEG is small enough to read into memory;
                // anything else is streamed in chunks without injection.
                val injectable = gps != null
                    && shot.primary.format == ShotFormat.JPEG
                    && shot.primary.knownSize in 1..80_000_000
                // The whole JPEG is read into memory, so the size is capped at 80 MB; an unknown
                // size of 0 takes the streamed path.
                if (injectable) {
                    val g = gps!!
                    val srcBytes = shot.primary.readAll()
                    // Reading the file counts as 90% of the JPEG's share of the bar.
                    onMain(mainShare * 0.9)
                    val tagged = GpsInjector.inject(srcBytes, g.lat, g.lon)
                    // When injection returns null the untouched bytes are saved and the shot is
                    // not counted as geotagged.
                    geotagged = tagged != null
                    bytesInRun += srcBytes.size
                    MediaStoreSaver.save(
                        ctx, shot.primary.name, false, folder, taken,
                    ) { it.write(tagged ?: srcBytes) }
                } else {
                    var copied = 0L
                    MediaStoreSaver.save(
                        ctx, shot.primary.name, shot.isVideo, folder, taken,
                    ) { dst ->
                        val counting = object : FilterOutputStream(dst) {
                            override fun write(b: ByteArray, off: Int, len: Int) {
                                dst.write(b, off, len); copied += len
                            }
                        }
                        shot.primary.copyTo(counting) { onMain(it * mainShare) }
                    }.also { bytesInRun += copied }
                }
            }

            if (hasRaw && raw != null) {
                // The RAW goes next to its JPEG, under the same name stem.
                val rawName = out.displayName.substringBeforeLast('.') + "." +
                    raw.name.substringAfterLast('.', "RAW")
                withContext(Dispatchers.IO) {
                    var copied = 0L
                    MediaStoreSaver.save(
                        ctx, rawName, false, folder, taken,
                    ) { dst ->
                        val counting = object : FilterOutputStream(dst) {
                            override fun write(b: ByteArray, off: Int, len: Int) {
                                dst.write(b, off, len); copied += len
                            }
                        }
                        raw.copyTo(counting) { onMain(it * 0.5 + 0.5) }
                    }
                    bytesInRun += copied
                }
            }

            if (geotagged) geotaggedInRun++
            app.ledger.mark(shot.id)
            // Quota and ledger are touched only after every file is saved, so a shot that fails is
            // not used up and can be enqueued again.
            if (!app.pro.isPro) app.quota.consume()
            meta.recipe?.let { app.recipes.record(it, meta.cameraName, taken) }
            shot.wasImported = true
            shot.importState = ImportState.Done
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            shot.importState = ImportState.Failed(msg)
            lastError = "${shot.primary.name}: $msg"
        }
    }

    fun close() { scope.cancel() }
}
