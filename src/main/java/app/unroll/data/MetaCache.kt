/*
 * Keeps a concurrent in-memory map from id to Entry, seeded from meta-cache.json at construction,
 * and writes the whole map back to disk on an IO coroutine two seconds after the latest set.
 */
package app.unroll.data

import app.unroll.core.ByteRange
import app.unroll.core.ShotMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import java.util.concurrent.ConcurrentHashMap

/** Cached ShotMeta and preview range per id, persisted to disk with a debounced save. */
class MetaCache(private val disk: Disk, private val scope: CoroutineScope) {
  @Serializable
  data class Entry(val meta: ShotMeta, val preview: ByteRange? = null)

  private val serializer = MapSerializer(String.serializer(), Entry.serializer())
  private val map = ConcurrentHashMap<String, Entry>(
    disk.load(serializer, "meta-cache.json") ?: emptyMap())
  private var saveJob: Job? = null

  fun get(id: String): Entry? = map[id]

  fun set(id: String, e: Entry) {
    map[id] = e
    synchronized(this) {
      saveJob?.cancel()
      // Each set cancels the pending job and starts a new one, so a burst of writes ends in one
      // save; sets at 0s and 1.5s save once, at 3.5s.
      saveJob = scope.launch(Dispatchers.IO) {
        delay(2000)
        if (map.size > 30000) map.clear() // bound the cache size
        // The map is copied so the serializer works on a snapshot while other threads keep
        // writing.
        disk.save(serializer, HashMap(map), "meta-cache.json")
      }
    }
  }
}
