/*
 * Holds photo walks as Compose state loaded from walks.json, and update replaces the list with a
 * caller's transform and then saves it.
 */
package app.unroll.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.unroll.core.PhotoWalk
import kotlinx.serialization.builtins.ListSerializer

/**
 * Persisted photo walks. Walks that started more than 60 days ago are
 * dropped on load.
 */
class WalkStore(private val disk: Disk) {

    private val serializer = ListSerializer(PhotoWalk.serializer())

    var walks by mutableStateOf(
        (disk.load(serializer, "walks.json") ?: emptyList())
            .filter { it.start > System.currentTimeMillis() - 60L * 24 * 3_600_000 }
    )
        private set

    @Synchronized
    fun update(transform: (List<PhotoWalk>) -> List<PhotoWalk>) {
        walks = transform(walks)
        disk.save(serializer, walks, "walks.json")
    }
}
