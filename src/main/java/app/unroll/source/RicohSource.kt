package app.unroll.source

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.unroll.core.RicohOrder
import app.unroll.core.ShotFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.IOException

/**
 * Reads shots from a Ricoh GR over the camera's wifi hotspot.
 */
object RicohSource {
    /** The camera's API root; the system property unroll.ricoh.base points runs elsewhere. */
    private val BASE = System.getProperty("unroll.ricoh.base") ?: "http://192.168.0.1/v1/"

    @Serializable
    private data class Props(val model: String? = null)

    @Serializable
    private data class Listing(val errCode: Int? = null, val dirs: List<Dir> = emptyList())

    @Serializable
    private data class Dir(val name: String, val files: List<String> = emptyList())

    /**
     * Extra fields in the camera's JSON are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The first wifi network the phone knows of, or null if there is none. */
    fun wifi(context: Context): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    suspend fun connect(context: Context): Pair<String, List<Shot>> = withContext(Dispatchers.IO) {
        // May be null when no wifi network is known. The requests are then made without a bound
        // network.
        val net = wifi(context)

        // Camera model, with a generic name if it can't be read
        val model = runCatching {
            val body = String(Http.get(loc(net, "props"), null).second)
            json.decodeFromString(Props.serializer(), body).model
        }.getOrNull() ?: "Ricoh GR"

        //List the photos
        val listing = run {
            // Unlike the model lookup, a failed listing fails the whole connect.
            val body = String(Http.get(loc(net, "photos"), null).second)
            json.decodeFromString(Listing.serializer(), body)
        }
        // An error code other than 200 with no folders means the camera refused
        if (listing.errCode != null && listing.errCode != 200 && listing.dirs.isEmpty()) {
            throw IOException("Camera answered ${listing.errCode}")
        }

        /** (folder, file name) pairs */
        val files = listing.dirs.flatMap { dir -> dir.files.map { dir.name to it } }

        // Group files sharing a stem, so a RAW+JPEG pair becomes one shot
        val byStem = files.groupBy { (dir, f) -> "$dir/${f.substringBeforeLast('.')}" }

        val shots = buildList {
            // Sorting on "dir/stem" makes the fallback order go by folder first, then by file
            // stem.
            byStem.toSortedMap().entries.forEachIndexed { i, (_, group) ->
                val jpeg = group.firstOrNull { !ShotFormat.fromFilename(it.second).isRAW }
                // A RAW is the body only when its stem has no JPEG. A sidecar is attached only
                // when a JPEG is the body. A group with neither kind is dropped.
                val body = jpeg ?: group.firstOrNull { ShotFormat.fromFilename(it.second).isRAW }
                    ?: return@forEachIndexed
                // Uses the camera's order key when one can be derived. Otherwise it falls back to
                // the 1-based position in stem order, and the result is scaled by 1000, so the
                // third stem becomes 3000. Skipped groups still use up an index.
                val order = RicohOrder.orderKey(body.first, body.second) ?: (i + 1).toLong()

                add(Shot(
                    primary = shotFile(net, body),
                    raw = jpeg?.let { group.firstOrNull { g -> ShotFormat.fromFilename(g.second).isRAW }?.let { raw -> shotFile(net, raw) }  },
                    fileDate = order * 1000,
                    isLocked = false
                ))
            }
        }
        model to shots
    }

    private fun loc(net: Network?, path: String) = FileLocation.Http(BASE + path, network = net)

    private fun shotFile(net: Network?, g: Pair<String, String>): ShotFile {
        val (dir, name) = g
        val url = "photos/${dir}/${name}"
        return ShotFile(name, ShotFile.UNKNOWN_SIZE, loc(net, url))
    }
}
