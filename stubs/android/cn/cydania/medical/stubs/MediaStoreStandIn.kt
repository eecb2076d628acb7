// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks. One
// in-memory SQLite table holds the MediaStore.MediaColumns that the app inserts, updates and
// queries on content://media/<volume>/file[/<id>]. Each inserted row's bytes live in a file in the
// cache dir, handed to ContentResolver.openOutputStream/openInputStream through Robolectric's
// stream registry: a ParcelFileDescriptor from openFile fails on close under JDK 17 unless
// java.base/java.io is opened. A test installs it with
// Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create("media").
package cn.cydania.medical.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Shadows.shadowOf

class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
                "mime_type TEXT, relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, " +
                "date_added INTEGER, date_modified INTEGER)",
        )
        return true
    }

    // A row uri narrows the selection to its id, given as a parameter.
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        val clause = if (selection == null) "_id = ?" else "_id = ? AND ($selection)"
        return clause to arrayOf(id.toString()) + args.orEmpty()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val (clause, clauseArgs) = where(uri, selection, args)
        return db.query("files", projection, clause, clauseArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val now = System.currentTimeMillis() / 1000
        if (!row.containsKey("date_added")) row.put("date_added", now)
        if (!row.containsKey("date_modified")) row.put("date_modified", now)
        val id = db.insertOrThrow("files", null, row)
        val item = ContentUris.withAppendedId(uri, id)
        shadowOf(context!!.contentResolver).apply {
            registerOutputStreamSupplier(item) { FileOutputStream(fileOf(id)) }
            registerInputStreamSupplier(item) { FileInputStream(fileOf(id)) }
        }
        return item
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (clause, clauseArgs) = where(uri, selection, args)
        return db.update("files", values, clause, clauseArgs)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (clause, clauseArgs) = where(uri, selection, args)
        uri.lastPathSegment?.toLongOrNull()?.let { fileOf(it).delete() }
        return db.delete("files", clause, clauseArgs)
    }

    private fun fileOf(id: Long): File = File(context!!.cacheDir, "media/$id").also { it.parentFile!!.mkdirs() }

    override fun getType(uri: Uri): String? = null
}
