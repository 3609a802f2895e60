/*
 * Watches USB attach, detach and permission broadcasts, opens a still-image (PTP/MTP) camera and
 * keeps a CameraSession's shot list in step with the media files on it. Control runs from start to
 * connect, which either opens the device or asks for permission and waits for the broadcast. From
 * there it goes to open, which replaces any earlier camera and launches catalog, which in turn
 * launches watch. The items and folders maps are shared by catalog, watch, added and removed, and
 * are touched on the main dispatcher while MTP calls run on IO. makeSession must be set before a
 * device arrives, or open does nothing.
 */
package app.unroll.source

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.mtp.MtpEvent
import android.os.Build
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

import app.unroll.core.CardItem
import app.unroll.core.PairedShot
import app.unroll.core.Pairing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbCameraService(private val context: Context) {

    enum class Authorization { UNKNOWN, AUTHORIZED, DENIED }

    /**
     * Compose state, so UI reading these recomposes when they change.
     */
    var authorization by mutableStateOf(Authorization.UNKNOWN)
    var lastError: String? by mutableStateOf(null)
    var attached: UsbDevice? by mutableStateOf(null)

    /**
     * Factory given the camera's name; while null, open returns before touching the device.
     */
    var makeSession: ((String) -> CameraSession)? = null
    /**
     * Called with each new session before its catalog job starts.
     */
    var onSession: ((CameraSession) -> Unit)? = null

    private var session: CameraSession? = null
    private var camera: MtpCamera? = null
    private var eventSignal: CancellationSignal? = null

    private val usb = context.getSystemService(UsbManager::class.java)
    /**
     * SupervisorJob keeps one failing child job from cancelling the scope and its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the catalog and watch jobs so shutdown can cancel them.
     */
    private val jobs = mutableListOf<Job>()

    fun start() {
        // Registered before scanAttached because connect may request permission, whose answer
        // arrives through this receiver.
        ContextCompat.registerReceiver(
            context, receiver,
            IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction(permissionAction)
            }, ContextCompat.RECEIVER_NOT_EXPORTED
        )
        scanAttached()
    }

    /**
     * With any set, falls back to the first USB device of any class when none is a still-image
     * device; attached becomes null when nothing is found.
     */
    fun scanAttached(any: Boolean = false) {
        val device = usb?.deviceList?.values
            ?.firstOrNull { isCamera(it) }
            ?: if (any) usb?.deviceList?.values?.firstOrNull() else null
        attached = device
        device?.let { connect(it) }
    }

    /** True for devices or interfaces of the still-image (PTP) class 0x06. */
    fun isCamera(d: UsbDevice): Boolean =
        d.deviceClass == UsbConstants.USB_CLASS_STILL_IMAGE || (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE }

    /**
     * Package-scoped action used both for the permission PendingIntent and to match its reply in
     * the receiver.
     */
    private val permissionAction get() = "${context.packageName}.USB_PERMISSION"

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val device: UsbDevice? = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                         else @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            when (intent.action) {
                // Attachments of non-camera devices are ignored.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> device?.takeIf { isCamera(it) }?.let {
                    attached = it
                    connect(it)
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // Devices are matched by deviceName; losing the open camera fails its session,
                    // while losing an unopened one only clears attached.
                    if (device != null && device.deviceName == camera?.device?.deviceName) drop("Disconnected")
                    else if (device?.deviceName == attached?.deviceName) attached = null
                }
                permissionAction -> {
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    authorization = if (granted) Authorization.AUTHORIZED else Authorization.DENIED
                    // A grant opens the device directly, skipping connect's already-open check.
                    if (granted && device != null) open(device)
                }
            }
        }
    }

    fun connect(device: UsbDevice) {
        // Repeated attach broadcasts for a camera that is already open and not closed do nothing.
        if (camera?.device?.deviceName == device.deviceName && camera?.closed == false) return
        val m = usb ?: return
        if (m.hasPermission(device)) { authorization = Authorization.AUTHORIZED; open(device) }
        else {
            // Mutable on API 31+ so the system can fill in EXTRA_DEVICE and
            // EXTRA_PERMISSION_GRANTED on the returned intent.
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent(permissionAction).setPackage(context.packageName), flags
            )
            m.requestPermission(device, pi)
        }
    }

    private fun open(device: UsbDevice) {
        val make = makeSession ?: return
        val conn = usb?.openDevice(device)
        val mtp = MtpDevice(device)
        // On failure the previous camera, if any, stays open because shutdown only runs after a
        // successful open.
        if (conn == null || !mtp.open(conn)) {
            conn?.close()
            lastError = "Couldn't open the camera. Set its USB mode to PTP/MTP, and close other apps that may be importing from it."
            return
        }
        // The camera open before this one is closed, with its catalog, watch and event pump.
        shutdown()
        val cam = MtpCamera(device, conn, mtp)
        camera = cam
        val s = make(cam.name)
        s.status = SessionStatus.Connecting
        // The identity check keeps a stale session's close from tearing down a newer camera.
        s.onClose = { if (session === s) shutdown() }
        session = s
        onSession?.invoke(s)
        jobs += scope.launch { catalog(cam, s) }
    }

    fun eject() { shutdown() }

    /**
     * Cancelling eventSignal unblocks a pending readEvent before the camera is closed; the session
     * is forgotten but not closed here.
     */
    private fun shutdown() {
        jobs.forEach { it.cancel() }; jobs.clear()
        eventSignal?.cancel()
        camera?.close(); camera = null
        session = null
    }

    private fun drop(reason: String) {
        // The session is captured before shutdown clears it, and onClose is removed so its close
        // cannot call shutdown again.
        val s = session; attached = null; shutdown(); s?.status = SessionStatus.Failed(reason); s?.onClose = null; s?.close()
    }

    // ---------- Catalog ----------

    private val items = linkedMapOf<Int, CardItem<Int>>()
    /**
     * Folder handle to name cache, filled both by the tree walk and by parent lookups in item.
     */
    private val folders = hashMapOf<Int, String>()

    private suspend fun catalog(cam: MtpCamera, s: CameraSession) {
        // Both maps are shared across sessions, so each catalog starts empty.
        items.clear(); folders.clear()
        s.status = SessionStatus.Cataloging(0)
        val handles = withContext(Dispatchers.IO) { allHandles(cam) }
        if (handles == null) {
            s.status = SessionStatus.Failed("The camera didn't list its files. Unplug, set USB to PTP/MTP, and try again.")
            return
        }
        // Newest first: handles come roughly in creation order, so reversed is most recent first.
        val ordered = handles.reversedArray()
        var lastPush = System.currentTimeMillis()
        for ((n, h) in ordered.withIndex()) {
            val found = withContext(Dispatchers.IO) { runCatching { item(cam, h) }.getOrNull() }
            if (found != null) {
                items[h] = found
                val now = System.currentTimeMillis()
                // Pushes at most about every 300 ms, plus on the last index; e.g. n = 49 of 200
                // handles gives 100 * 50 / 200 = 25 percent.
                if (now - lastPush > 300 || n == ordered.lastIndex) {
                    lastPush = now
                    s.status = SessionStatus.Cataloging(100 * (n + 1) / ordered.size.coerceAtLeast(1))
                    s.replaceShots(shotsFrom(cam, Pairing.pair(items.values.toList())))
                }
            }
        }
        s.status = SessionStatus.Ready
        s.replaceShots(shotsFrom(cam, Pairing.pair(items.values.toList())))
        // Watching begins only once the full catalog is done.
        jobs += scope.launch { watch(cam, s) }
    }

    /** All file handles, whichever way the camera answers. */
    private fun allHandles(cam: MtpCamera): IntArray? {
        val out = mutableListOf<Int>()
        // Each storage is tried with one flat listing, and the folder walk runs only when that
        // fails or is empty.
        for (sid in cam.storages()) {
            // Fast, single call first:
            val all = runCatching { cam.handles(sid, 0) }.getOrNull()
            if (all != null && all.isNotEmpty()) { out.addAll(all.toList()); continue }
            // Otherwise walk the folder tree, recording folder names on the way.
            val queue = ArrayDeque(listOf(-1)); var i = 0
            // At most 2000 folders are expanded per storage, which bounds the walk on deep or
            // looping trees.
            while (queue.isNotEmpty() && i++ < 2000) {
                val h = queue.removeFirst()
                for (k in runCatching { cam.handles(sid, h) }.getOrNull().orEmpty()) {
                    val info = cam.info(k) ?: continue
                    if (info.format == MtpConstants.FORMAT_ASSOCIATION) { folders[k] = info.name.orEmpty(); queue.add(k) }
                    else out.add(k)
                }
            }
        }
        // Null only when there are no storages and no files; storages with no files give an empty
        // array.
        return if (out.isEmpty() && cam.storages().isEmpty()) null else out.toIntArray()
    }

    private fun item(cam: MtpCamera, h: Int): CardItem<Int>? {
        val info = cam.info(h) ?: return null
        // Folder objects are not items, but their names are cached for children.
        if (info.format == MtpConstants.FORMAT_ASSOCIATION) { folders[h] = info.name.orEmpty(); return null }
        val name = info.name ?: return null
        if (!Pairing.isMedia(name)) return null
        // Parent 0 maps to an empty folder name, and an unreadable parent falls back to its handle
        // as text; the result is cached either way.
        val folder = folders.getOrPut(info.parent) {
            when (info.parent) { 0 -> ""; else -> cam.info(info.parent)?.name ?: info.parent.toString() }
        }
        // The date prefers dateCreated when positive, otherwise dateModified, and the item is
        // locked when any protection status is set.
        return CardItem(h, name, folder, info.compressedSizeLong,
            if (info.dateCreated > 0) info.dateCreated else info.dateModified,
            info.protectionStatus != MtpConstants.PROTECTION_STATUS_NONE)
    }

    /**
     * Both files of a pair point back to this camera by MTP handle.
     */
    private fun shotsFrom(cam: MtpCamera, pairs: List<PairedShot<Int>>): List<Shot> = pairs.map {
        Shot(
            ShotFile(it.primary.name, it.primary.size, FileLocation.Mtp(cam, it.primary.handle)),
            it.raw?.let { r -> ShotFile(r.name, r.size, FileLocation.Mtp(cam, r.handle)) },
            it.dateMillis, it.locked
        )
    }

    // ---------- New files ----------

    private suspend fun watch(cam: MtpCamera, s: CameraSession) {
        // Event pump first — the camera reports new shots as they happen.
        val signal = CancellationSignal().also { eventSignal = it }
        val eventsWork = withContext(Dispatchers.IO) {
            try {
                while (!cam.closed) {
                    val ev = cam.mtp.readEvent(signal)
                    when (ev.eventCode) {
                        MtpEvent.EVENT_OBJECT_ADDED -> withContext(Dispatchers.Main) { added(cam, s, intArrayOf(ev.objectHandle)) }
                        MtpEvent.EVENT_OBJECT_REMOVED -> withContext(Dispatchers.Main) { removed(s, setOf(ev.objectHandle)) }
                    }
                }
                // True, whether events ran until close or were cancelled, means no polling; any
                // other exception falls through to polling.
                true
            } catch (e: OperationCanceledException) { true }
            catch (e: Exception) { Log.i("UnrollMtp", "No PTP events (${e.message}); polling instead"); false }
        }
        if (eventsWork) return

        // Poll: diff handles, slowly. Only reached when events aren't supported.
        while (scope.isActive && !cam.closed) {
            delay(6000)
            val handles = withContext(Dispatchers.IO) { runCatching { allHandles(cam) }.getOrNull() } ?: continue
            // E.g. items {5,6} and handles {6,7} give fresh [7] and gone {5}.
            val fresh = handles.filterNot { it in items.keys }.toIntArray()
            if (fresh.isNotEmpty()) added(cam, s, fresh)
            val ids = handles.toSet()
            val gone = items.keys.filterNot { it in ids }.toSet()
            if (gone.isNotEmpty()) removed(s, gone)
        }
    }

    /**
     * Runs on the main dispatcher, both from the event pump and from polling, so items is only
     * changed there.
     */
    private suspend fun added(cam: MtpCamera, s: CameraSession, handles: IntArray) {
        val fresh = withContext(Dispatchers.IO) {
            // Failing lookups and non-media files are dropped silently.
            handles.asList().mapNotNull { runCatching { item(cam, it) }.getOrNull() }
        }
        if (fresh.isEmpty()) return
        fresh.forEach { items[it.handle] = it }
        // All items are paired again so a new file can join an older one.
        val all = shotsFrom(cam, Pairing.pair(items.values.toList()))
        all.forEach { shot ->
            // A late RAW joins its already-listed pair.
            shot.raw?.let { raw -> s.shot(shot.id)?.let { if (it.raw == null) it.raw = raw } }
        }
        s.add(all)
    }

    private fun removed(s: CameraSession, handles: Set<Int>) {
        handles.forEach { items.remove(it) }
        // Shots are matched by the handle of their primary file only.
        s.remove { (it.primary.location as? FileLocation.Mtp)?.handle in handles }
    }
}
