package app.unroll.source

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.mtp.MtpDevice
import android.mtp.MtpObjectInfo
import java.io.IOException
import java.io.OutputStream

/** An opened MTP/PTP camera: its storages, object listing, reads and thumbnails. */
class MtpCamera(val device: UsbDevice, val conn: UsbDeviceConnection, val mtp: MtpDevice) {
    /** The camera's model as it reports it, else the USB product name. */
    val name: String = mtp.deviceInfo?.model ?: device.productName ?: "USB camera"
    @Volatile var closed = false
        private set

    fun storages(): IntArray = mtp.storageIds ?: IntArray(0)

    /** Objects of [storage] under [parent]: 0 lists the whole storage, -1 (0xFFFFFFFF) its root. */
    fun handles(storage: Int, parent: Int): List<Int> =
        mtp.getObjectHandles(storage, 0, parent)?.asList() ?: throw IOException("No object list")

    fun info(handle: Int): MtpObjectInfo? = mtp.getObjectInfo(handle)

    fun readPartial(handle: Int, offset: Long, length: Int): ByteArray {
        val buf = ByteArray(length)
        val n = mtp.getPartialObject64(handle, offset, length.toLong(), buf)
        return if (n.toInt() == length) buf else buf.copyOf(n.toInt().coerceAtLeast(0))
    }

    /** Streams the object to [out] in 1 MiB reads, reporting the fraction done. */
    fun copyObject(handle: Int, size: Long, out: OutputStream, progress: (Double) -> Unit) {
        val chunk = 1 shl 20
        val buf = ByteArray(chunk)
        var done = 0L
        while (done < size) {
            val n = mtp.getPartialObject64(handle, done, minOf(chunk.toLong(), size - done), buf)
            if (n <= 0) throw IOException("Camera stopped sending at $done of $size bytes")
            out.write(buf, 0, n.toInt()); done += n
            progress(done.toDouble() / size)
        }
    }

    fun thumbnail(handle: Int): ByteArray? = mtp.getThumbnail(handle)

    fun close() {
        closed = true
        mtp.close()
        conn.close()
    }
}
