package app.unroll.source

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.unroll.core.HeaderParser
import app.unroll.core.ShotFormat
import app.unroll.core.ShotMeta
import app.unroll.data.ImportLedger
import app.unroll.data.MetaCache
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/// One opened camera source plus its scan/meta state.
class CameraSession(val kind: SourceKind, name: String, private val metaCache: MetaCache, private val ledger: ImportLedger) {
    val id = UUID.randomUUID().toString()
    var name by mutableStateOf(name)
    var status by mutableStateOf<SessionStatus>(SessionStatus.Connecting)
    var shots by mutableStateOf<List<Shot>>(emptyList())
        private set
    var scanned by mutableIntStateOf(0)
        private set
    /**
     * Videos are never queued for a meta read, so only non-video shots are counted toward
     * completion.
     */
    val scanComplete: Boolean get() = scanned >= shots.count { !it.isVideo }
    fun shot(id: String): Shot? = byID[id]

    /// Parallel header reads: 2 over USB or Wi-Fi, 6 otherwise.
    private val readConcurrency = if (kind == SourceKind.USB || kind == SourceKind.WIFI) 2 else 6
    /**
     * The SupervisorJob keeps one failing worker from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var scanJob: Job? = null
    private val byID = HashMap<String, Shot>()
    private val lock = Mutex()
    private val pending = ArrayDeque<Shot>()
    private val inFlight = HashSet<String>()
    private val readFailures = HashMap<String, Int>()
    var onClose: (() -> Unit)? = null
    /// Called with newly added shots while the session is Ready. Not called by replaceShots.
    var onNewShots: ((List<Shot>) -> Unit)? = null

    fun replaceShots(list: List<Shot>) {
        val previous = HashMap(byID)
        byID.clear()
        val merged = list.map { s ->
            val prior = previous[s.id]
            when {
                // Keep the existing instance so loaded meta and preview survive a refresh. Only a
                // missing raw is filled in.
                prior != null -> { byID[s.id] = prior; if (prior.raw == null && s.raw != null) prior.raw = s.raw; prior }
                else -> adopt(s)
            }
        }
        shots = merged.sortedByDescending { it.fileDate }
        // Shots that already have meta (from a prior shot or the cache) count as scanned, so
        // scanComplete is not pushed back by a rescan.
        scanned = shots.count { it.meta != null }
        restartScan()
    }

    /// Append newly-found items, deduping by id. Existing shots keep their loaded state.
    fun add(list: List<Shot>) {
        val fresh = list.filter { byID[it.id] == null }.map { adopt(it) }
        if (fresh.isEmpty()) return
        shots = (fresh + shots).sortedByDescending { it.fileDate }  // merge so list stays date-ordered
        restartScan()
        if (status == SessionStatus.Ready) onNewShots?.invoke(fresh)
    }

    fun remove(predicate: (Shot) -> Boolean) {
        shots = shots.filter { !predicate(it) }
        // Rebuild the index so shot(id) no longer finds removed shots.
        byID.clear()
        for (s in shots) byID[s.id] = s
    }

    /// Apply the persisted meta cache (and import ledger) to a shot as it's added.
    private fun adopt(s: Shot): Shot {
        metaCache.get(s.id)?.let { s.meta = it.meta; s.preview = it.preview }
        s.wasImported = ledger.contains(s.id)
        byID[s.id] = s
        return s
    }

    private fun restartScan() {
        // Cancel the old workers before the queue is rebuilt.
        scanJob?.cancel()
        // USB sources are not scanned until the session is Ready.
        if (kind == SourceKind.USB && status != SessionStatus.Ready) { pending.clear(); return }
        pending.clear()
        pending.addAll(shots.filter { it.meta == null && !it.isVideo })
        scanJob = scope.launch {
            repeat(readConcurrency) { launch {
                // All workers run on the Main dispatcher, so they take turns on the shared pending
                // deque. When nextPending returns null, the worker stops.
                while (isActive) { loadMeta(nextPending() ?: break) }
            }}
        }
    }

    /// Pop the next shot that still needs a meta read and isn't already being read.
    private fun nextPending(): Shot? {
        while (pending.isNotEmpty()) {
            val s = pending.removeFirst()
            // Skip entries that got meta or started reading after they were queued, such as shots
            // moved up by prioritize.
            if (s.meta == null && !inFlight.contains(s.id)) return s
        }
        return null
    }

    fun prioritize(shot: Shot) {
        if (shot.meta != null || shot.isVideo || inFlight.contains(shot.id)) return
        // Remove first so the shot is not queued twice. A worker takes it on its next pull.
        pending.remove(shot)
        pending.addFirst(shot)
    }

    suspend fun loadMeta(shot: Shot) {
        // Bookkeeping runs on Main; header parsing runs on Default.
        withContext(Dispatchers.Main.immediate) {
            if (shot.meta != null) return@withContext
            // A shot already in inFlight is being read by a scan worker or another caller, so this
            // call returns without reading it a second time.
            lock.withLock { if (!inFlight.add(shot.id)) return@withContext }
            try {
                // Only the head of the file is read for header parsing.
                val data = try {
                    shot.primary.read(0, HeaderParser.HEADER_LENGTH)
                } catch (_: Exception) {
                    // Count failed reads per shot; the first one queues the shot again, and after
                    // the second one the shot is marked as read with empty meta so it no longer
                    // holds back scanComplete.
                    val n = (readFailures[shot.id] ?: 0) + 1
                    readFailures[shot.id] = n
                    if (n >= 2) { shot.meta = ShotMeta(); scanned += 1 } else pending.addLast(shot)
                    return@withContext
                }
                val info = withContext(Dispatchers.Default) { HeaderParser.parse(data) }
                val raw = shot.raw
                // HEIF header without a capture date: take the meta from the head of the
                // paired raw file instead, if it can be read.
                if (info.format == ShotFormat.HEIF && info.meta.dateTimeOriginal == null && raw != null) {
                    runCatching { raw.read(0, HeaderParser.HEADER_LENGTH) }.getOrNull()?.let { rd ->
                        info.meta = withContext(Dispatchers.Default) { HeaderParser.parse(rd) }.meta
                    }
                }
                shot.preview = if (info.format == ShotFormat.HEIF) null else info.preview
                shot.meta = info.meta
                scanned += 1
                metaCache.set(shot.id, MetaCache.Entry(info.meta, shot.preview))
            } finally {
                lock.withLock { inFlight.remove(shot.id) }
            }
        }
    }

    fun close() {
        scanJob?.cancel(); scope.cancel(); onClose?.invoke()
    }
}
