package app.unroll.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/** Source file ids that have been marked as imported.
 *  Persisted as a JSON string set ("imported.json"). [mark] is @[Synchronized]. */
class ImportLedger(private val disk: Disk) {
    private val serializer = SetSerializer(String.serializer())
    /**
     * A missing or unreadable file starts an empty ledger.
     */
    var ids: Set<String> by mutableStateOf(disk.load(serializer, "imported.json") ?: emptySet())
        private set

    fun contains(id: String): Boolean = id in ids

    @Synchronized
    fun mark(id: String) {
        // A new set is assigned so Compose observers see the change.
        ids = ids + id
        // Every mark rewrites the whole set to disk.
        disk.save(serializer, ids, "imported.json")
    }

    fun reset() {
        ids = emptySet()
        disk.save(serializer, ids, "imported.json")
    }
}
