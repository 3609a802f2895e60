/*
 * Reads and writes serializable values as JSON files in the app's files directory; load yields
 * null when a file is missing or fails to decode.
 */
package app.unroll.data

import android.content.Context
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Tiny JSON-file persistence in the app's files directory. */
class Disk(context: Context) {
    private val dir = context.filesDir
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    fun <T> load(s: KSerializer<T>, name: String): T? = try {
        File(dir, name).takeIf { it.exists() }?.readText()?.let { json.decodeFromString(s, it) }
    } catch (_: Exception) { null }

    fun <T> save(s: KSerializer<T>, value: T, name: String) {
        val tmp = File(dir, "$name.tmp")
        tmp.writeText(json.encodeToString(s, value))
        // The full text goes to a ".tmp" sibling first and is then renamed onto the real name.
        tmp.renameTo(File(dir, name))
    }
}
