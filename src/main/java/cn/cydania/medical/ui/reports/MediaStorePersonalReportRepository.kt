/*
 * Queries the shared media store for WebP images that sit under the report directory prefix and
 * are no longer pending. Rows come back newest first, and each cursor row becomes a PersonalReport
 * whose content URI is built from the row id.
 */
package cn.cydania.medical.ui.reports

import android.content.ContentResolver
import android.content.ContentUris
import android.provider.MediaStore

class MediaStorePersonalReportRepository(
    private val contentResolver: ContentResolver,
) : PersonalReportRepository {
    override fun loadReports(): List<PersonalReport> {
        // Rows come from the primary external volume, and this same URI is reused below as the
        // base for each item's content URI.
        val collection = MediaStore.Files.getContentUri("external_primary")
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.DATE_MODIFIED,
        )
        // The LIKE argument ends with %, so any path that starts with the prefix matches,
        // including dated subfolders. IS_PENDING = 0 skips items still being written.
        val selection = "${MediaStore.MediaColumns.MIME_TYPE} = ? AND " +
            "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND " +
            "${MediaStore.MediaColumns.IS_PENDING} = 0"
        val arguments = arrayOf("image/webp", "$REPORT_DIRECTORY_PREFIX%")
        val sortOrder = "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
        val reports = mutableListOf<PersonalReport>()
        // A null cursor leaves the list empty, and use closes the cursor even if reading a row
        // throws.
        contentResolver.query(collection, projection, selection, arguments, sortOrder)?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val pathIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
            val modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idIndex)
                reports += PersonalReport(
                    id = id,
                    contentUri = ContentUris.withAppendedId(collection, id).toString(),
                    displayName = cursor.getString(nameIndex),
                    relativePath = cursor.getString(pathIndex),
                    modifiedAtEpochSeconds = cursor.getLong(modifiedIndex),
                )
            }
        }
        return reports
    }
}
