/*
 * Stand-in for the phone's media store (the "media" content provider), which Robolectric lacks.
 * Rows live in SQLite and files under a folder; collections are content://media/VOLUME/images|video/media.
 */
package app.unroll.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    /** Where the stored files are, by relative path and display name. */
    lateinit var root: File

    override fun onCreate(): Boolean {
        root = File(context!!.cacheDir, "media-store").apply { mkdirs() }
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type TEXT, _display_name TEXT, " +
                "mime_type TEXT, relative_path TEXT, datetaken INTEGER, is_pending INTEGER DEFAULT 0)"
        )
        return true
    }

    private fun mediaType(uri: Uri) = uri.pathSegments.getOrNull(1) ?: "images"
    private fun id(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    private fun file(id: Long): File = db.rawQuery("SELECT relative_path, _display_name FROM files WHERE _id = ?", arrayOf("$id")).use {
        if (!it.moveToFirst()) throw FileNotFoundException("No media row $id")
        File(File(root, it.getString(0) ?: ""), it.getString(1))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values)
        val folder = v.getAsString("relative_path") ?: ""
        val wanted = v.getAsString("_display_name") ?: "file"
        // Like the real store, a name already taken in the folder gets a " (n)" suffix.
        var name = wanted
        var n = 0
        while (db.rawQuery("SELECT 1 FROM files WHERE relative_path = ? AND _display_name = ?", arrayOf(folder, name))
                .use { it.moveToFirst() }) {
            n++
            name = wanted.substringBeforeLast('.') + " ($n)" + (if ('.' in wanted) "." + wanted.substringAfterLast('.') else "")
        }
        v.put("_display_name", name)
        v.put("media_type", mediaType(uri))
        val id = db.insertOrThrow("files", null, v)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val id = id(uri)
        return if (id != null) db.query("files", projection, "_id = ?", arrayOf("$id"), null, null, sortOrder)
        else db.query("files", projection, listOfNotNull("media_type = ?", selection?.let { "($it)" }).joinToString(" AND "),
            arrayOf(mediaType(uri)) + (selectionArgs ?: emptyArray()), null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = id(uri) ?: return db.update("files", values, selection, selectionArgs)
        return db.update("files", values, "_id = ?", arrayOf("$id"))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = id(uri) ?: return 0
        runCatching { file(id).delete() }
        return db.delete("files", "_id = ?", arrayOf("$id"))
    }

    override fun getType(uri: Uri): String? = id(uri)?.let {
        db.rawQuery("SELECT mime_type FROM files WHERE _id = ?", arrayOf("$it")).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = file(id(uri) ?: throw FileNotFoundException("$uri"))
        f.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        /** Registers a fresh store under the "media" authority for the running Robolectric app. */
        fun register(): MediaStoreStub =
            Robolectric.buildContentProvider(MediaStoreStub::class.java)
                .create(ProviderInfo().apply { authority = "media" }).get()
    }
}
