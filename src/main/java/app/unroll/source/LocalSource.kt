package app.unroll.source

import app.unroll.core.FolderScanner
import java.io.File

/** Shots from a folder on this device (the demo roll). */
object LocalSource {
    fun scan(root: File): List<Shot> = FolderScanner.scan(root).map { p ->
        Shot(
            ShotFile(p.primary.name, p.primary.size, FileLocation.Local(p.primary.handle)),
            p.raw?.let { ShotFile(it.name, it.size, FileLocation.Local(it.handle)) },
            p.dateMillis, p.locked,
        )
    }
}
