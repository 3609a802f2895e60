/*
 * Stand-in for a USB camera in PTP/MTP mode (android.mtp.MtpDevice over a UsbDevice of class 6),
 * which these machines lack. A folder plays the camera's one storage; its subfolders are
 * FORMAT_ASSOCIATION objects. A file whose owner-write bit is cleared (File.setWritable(false))
 * reads as protected, since tests run as root and canWrite() is always true.
 *
 * Register in a Robolectric test or launcher with @Config(shadows = [ShadowMtpDevice::class]),
 * then call FakeCamera.attach(context, folder). Robolectric's own ShadowUsbManager holds the
 * device and its permission and gives the connection.
 * Put new files into the folder by a move (Files.move) so they never appear half written.
 */
package app.unroll.stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.mtp.MtpDeviceInfo
import android.mtp.MtpEvent
import android.mtp.MtpObjectInfo
import android.os.CancellationSignal
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission

object FakeCamera {
    @Volatile var folder: File? = null
    const val MODEL = "X100VI"
    /** False makes readEvent fail, so the app falls back to polling. */
    @Volatile var events = true
    var device: UsbDevice? = null
        private set

    /** Plugs in a camera serving [folder] (a missing folder fails the MTP open); it opens if [permission] is held. */
    fun attach(context: Context, folder: File, permission: Boolean = true): UsbDevice {
        this.folder = folder
        val d = UsbDevice.Builder("/dev/bus/usb/001/002", 0x04cb, 0x02e3, 6, 1, 1, "FUJIFILM", MODEL, "1.00",
            emptyArray(), "0", false, false, false, false, false).build(IUsbSerialReader.Default())
        device = d
        shadowOf(usb(context)).addOrUpdateUsbDevice(d, permission)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d))
        return d
    }

    /** Answers the app's permission request as the system dialog would. */
    fun answerPermission(context: Context, granted: Boolean) {
        val d = device ?: return
        shadowOf(usb(context)).addOrUpdateUsbDevice(d, granted)
        context.sendBroadcast(Intent("${context.packageName}.USB_PERMISSION").setPackage(context.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    fun detach(context: Context) {
        val d = device ?: return
        shadowOf(usb(context)).removeUsbDevice(d)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d))
    }

    private fun usb(context: Context) = context.getSystemService(UsbManager::class.java)
}

@Implements(MtpDevice::class)
class ShadowMtpDevice {
    @RealObject private lateinit var real: MtpDevice
    @Volatile private var root: File? = null
    private val handles = LinkedHashMap<File, Int>()
    private val events = ArrayDeque<Pair<Int, Int>>()
    private var next = 1

    @Implementation
    fun open(connection: UsbDeviceConnection): Boolean {
        val dir = FakeCamera.folder?.takeIf { it.isDirectory && real.deviceName == FakeCamera.device?.deviceName } ?: return false
        root = dir; sync(); events.clear()
        return true
    }

    @Implementation fun close() { root = null }

    @Implementation
    fun getDeviceInfo(): MtpDeviceInfo = ReflectionHelpers.callConstructor(MtpDeviceInfo::class.java).also {
        ReflectionHelpers.setField(it, "mManufacturer", "FUJIFILM"); ReflectionHelpers.setField(it, "mModel", FakeCamera.MODEL)
    }

    @Implementation fun getStorageIds(): IntArray? = root?.let { intArrayOf(STORAGE) }

    /** [parent] 0 lists the whole storage, -1 its top level, else that folder. */
    @Implementation @Synchronized
    fun getObjectHandles(storageId: Int, format: Int, parent: Int): IntArray? {
        val dir = root ?: return null
        if (storageId != STORAGE && storageId != -1) return IntArray(0)
        sync()
        val under = when (parent) { 0 -> null; -1 -> dir; else -> file(parent) ?: return IntArray(0) }
        return handles.filter { (f, _) -> (under == null || f.parentFile == under) && (format == 0 || format(f) == format) }
            .values.toIntArray()
    }

    @Implementation @Synchronized
    fun getObjectInfo(handle: Int): MtpObjectInfo? {
        val f = file(handle) ?: return null
        val date = f.lastModified() / 1000 * 1000
        val locked = PosixFilePermission.OWNER_WRITE !in Files.getPosixFilePermissions(f.toPath())
        return MtpObjectInfo.Builder().setObjectHandle(handle).setStorageId(STORAGE).setFormat(format(f))
            .setParent(handles[f.parentFile] ?: 0).setName(f.name).setCompressedSize(if (f.isFile) f.length() else 0)
            .setDateCreated(date).setDateModified(date)
            .setAssociationType(if (f.isDirectory) MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER else 0)
            .setProtectionStatus(if (locked) MtpConstants.PROTECTION_STATUS_READ_ONLY else MtpConstants.PROTECTION_STATUS_NONE)
            .build()
    }

    @Implementation
    fun getPartialObject64(handle: Int, offset: Long, size: Long, buffer: ByteArray): Long {
        val f = synchronized(this) { file(handle) } ?: throw IOException("No object $handle")
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(offset)
            var n = 0
            val want = minOf(size, buffer.size.toLong()).toInt()
            while (n < want) { val r = raf.read(buffer, n, want - n); if (r < 0) break; n += r }
            return n.toLong()
        }
    }

    /** The JPEG itself, or the JPEG a RAF embeds. */
    @Implementation
    fun getThumbnail(handle: Int): ByteArray? {
        val f = synchronized(this) { file(handle) }?.takeIf { it.isFile } ?: return null
        val bytes = f.readBytes()
        if (format(f) == MtpConstants.FORMAT_EXIF_JPEG) return bytes
        if (String(bytes, 0, minOf(15, bytes.size), Charsets.ISO_8859_1) != "FUJIFILMCCD-RAW") return null
        fun be32(at: Int) = (0..3).fold(0) { v, i -> v shl 8 or (bytes[at + i].toInt() and 0xFF) }
        return bytes.copyOfRange(be32(0x54), be32(0x54) + be32(0x58))
    }

    /** Waits for a file to be added to or removed from the folder. */
    @Implementation
    fun readEvent(signal: CancellationSignal?): MtpEvent {
        while (true) {
            signal?.throwIfCanceled()
            if (root == null || !FakeCamera.events) throw IOException("No event")
            synchronized(this) { sync(); events.removeFirstOrNull() }?.let { (code, h) ->
                return ReflectionHelpers.callConstructor(MtpEvent::class.java).also {
                    ReflectionHelpers.setField(it, "mEventCode", code); ReflectionHelpers.setField(it, "mParameter1", h)
                }
            }
            Thread.sleep(50)
        }
    }

    /** Gives new files the next handles (in date order) and drops gone ones, queueing their events. */
    @Synchronized private fun sync() {
        val dir = root ?: return
        val now = dir.walkTopDown().filter { it != dir && !it.name.startsWith(".") }.toList()
        handles.keys.filter { it !in now }.forEach { events.add(MtpEvent.EVENT_OBJECT_REMOVED to handles.remove(it)!!) }
        now.filter { it !in handles }.sortedWith(compareBy({ it.isFile }, { it.lastModified() }, { it.path }))
            .forEach { handles[it] = next; events.add(MtpEvent.EVENT_OBJECT_ADDED to next++) }
    }

    private fun file(handle: Int) = handles.entries.firstOrNull { it.value == handle }?.key

    private fun format(f: File): Int = when {
        f.isDirectory -> MtpConstants.FORMAT_ASSOCIATION
        f.extension.lowercase() in setOf("jpg", "jpeg") -> MtpConstants.FORMAT_EXIF_JPEG
        else -> MtpConstants.FORMAT_UNDEFINED
    }

    companion object { const val STORAGE = 0x00010001 }
}
