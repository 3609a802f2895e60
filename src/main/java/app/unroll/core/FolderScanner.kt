/*
 * Walks a folder's media files, preferring a DCIM subfolder, turns each into a CardItem with size,
 * modification time and write-lock state, then lets Pairing.pair group them into shots.
 */
package app.unroll.core

import java.io.File

/** Scans a folder (its DCIM subfolder when present) for media and builds paired shots. */
object FolderScanner {

    fun scan(root: File): List<PairedShot<File>> {
        // "DCIM" is checked before "dcim"; if neither is a directory, the root is scanned.
        val dcim = listOf("DCIM", "dcim").map { File(root, it) }.firstOrNull { it.isDirectory } ?: root
        // Hidden folders are skipped, except the start folder even when its name begins with a
        // dot.
        val items = dcim.walkTopDown()
            .onEnter { !it.name.startsWith(".") || it == dcim }
            .filter { it.isFile && !it.name.startsWith(".") && Pairing.isMedia(it.name) }
            .map { f ->
                CardItem(
                    handle = f,
                    name = f.name,
                    folder = f.parentFile?.path.orEmpty(),
                    size = f.length(),
                    dateMillis = f.lastModified(),
                    locked = !f.canWrite()
                )
            }
            .toList()
        return Pairing.pair(items)
    }
}
