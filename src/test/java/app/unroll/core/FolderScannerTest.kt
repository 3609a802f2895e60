/*
 * Checks how FolderScanner picks the folders to scan and groups files into shots, and how Pairing
 * sets the locked flag. files writes two-byte stubs at relative paths and creates their folders.
 * shots flattens each scanned shot into a sorted "folder/primary+raw" string, so the assertions do
 * not depend on scan order.
 */
package app.unroll.core

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FolderScannerTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun files(root: File, vararg paths: String) = paths.forEach { p ->
        File(root, p).apply { parentFile.mkdirs(); writeBytes(bytes(0xFF, 0xD8)) }
    }

    /**
     * The folder name comes from the primary's folder, and a shot without a raw prints as +null.
     */
    private fun shots(root: File) = FolderScanner.scan(root)
        .map { "${File(it.primary.folder).name}/${it.primary.name}+${it.raw?.name}" }.sorted()

    @Test fun scanPrefersDcimPairsRawWithJpegAndSkipsHidden() {
        val root = tmp.root
        files(root, "outside.JPG", "DCIM/100_FUJI/DSCF0001.JPG", "DCIM/100_FUJI/DSCF0001.RAF", "DCIM/100_FUJI/DSCF0002.RAF",
            "DCIM/100_FUJI/DSCF0003.HIF", "DCIM/101_FUJI/dscf0001.jpg",
            "DCIM/100_FUJI/.DSCF0004.JPG", "DCIM/.trash/DSCF0005.JPG", "DCIM/100_FUJI/DSCF0006.XMP", "DCIM/100_FUJI/notes.txt")
        File(root, "DCIM/100_FUJI/DSCF0001.RAF").setLastModified(1_000_000)
        // The two halves get different times, so the assertion below shows that the pair takes the
        // JPEG's 2_000_000 and not the raw's.
        File(root, "DCIM/100_FUJI/DSCF0001.JPG").setLastModified(2_000_000)
        // Once DCIM exists, outside.JPG is ignored; dot-named files and folders, the XMP and the
        // txt give no shot. A lone RAF or HIF is its own primary, and the lowercase name in
        // 101_FUJI stays apart from the 100_FUJI pair.
        assertEquals(listOf("100_FUJI/DSCF0001.JPG+DSCF0001.RAF", "100_FUJI/DSCF0002.RAF+null",
            "100_FUJI/DSCF0003.HIF+null", "101_FUJI/dscf0001.jpg+null"), shots(root))
        assertEquals(2_000_000L, FolderScanner.scan(root).first { it.raw != null }.dateMillis)
    }

    @Test fun withoutDcimTheChosenFolderItselfIsScanned() {
        val root = File(tmp.root, ".card")
        // The chosen root's own name starts with a dot and is still scanned; only the hidden file
        // inside it is skipped.
        files(root, "R0000197.JPG", "R0000197.DNG", ".R0000198.JPG")
        assertEquals(listOf(".card/R0000197.JPG+R0000197.DNG"), shots(root))
    }

    @Test fun lockedShotsUnlessTheWholeCardIsLocked() {
        fun item(name: String, locked: Boolean) = CardItem(name, name, "DCIM/100", 0, 0, locked)
        fun locks(vararg items: CardItem<String>) = Pairing.pair(items.toList()).map { it.primary.name to it.locked }
        // A is locked because its RAF is, even though its JPG is not; C.txt yields no shot.
        assertEquals(listOf("A.JPG" to true, "B.JPG" to false),
            locks(item("A.JPG", false), item("A.RAF", true), item("B.JPG", false), item("C.txt", false)))
        // A write-protected card locks every file: no shot is marked.
        assertEquals(listOf("A.JPG" to false, "B.JPG" to false), locks(item("A.JPG", true), item("B.JPG", true)))
        assertEquals(listOf("A.JPG" to true), locks(item("A.JPG", true)))
    }
}
