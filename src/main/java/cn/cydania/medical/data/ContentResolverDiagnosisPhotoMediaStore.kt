/*
 * Stores diagnosis photos as JPEG entries in the shared MediaStore images collection through a
 * ContentResolver, passing each URI around as a string and parsing it again on every call. An
 * entry is created pending, its bytes go through the output stream opened on the returned URI, and
 * publish then clears the pending flag. Publish, rename and delete report success only when
 * exactly one row changed. The existence and canResolve checks catch exceptions and turn them into
 * an error value or false.
 */
package cn.cydania.medical.data

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import java.io.InputStream
import java.io.OutputStream

internal class ContentResolverDiagnosisPhotoMediaStore(
    private val contentResolver: ContentResolver,
) : DiagnosisPhotoMediaStore {
    /**
     * Returns null when the insert yields no URI; the MIME type is always image/jpeg, whatever the
     * display name says.
     */
    override fun createPending(displayName: String, relativePath: String): String? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
            // The entry starts pending, so it stays hidden from other apps until publish sets the
            // flag back to 0.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.toString()
    }

    override fun openInputStream(uri: String): InputStream? = contentResolver.openInputStream(Uri.parse(uri))

    override fun openOutputStream(uri: String): OutputStream? = contentResolver.openOutputStream(Uri.parse(uri))

    override fun publish(uri: String): Boolean {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.IS_PENDING, 0)
        }
        // A count of zero, for example when the URI matches no row, gives false.
        return contentResolver.update(Uri.parse(uri), values, null, null) == 1
    }

    override fun rename(uri: String, displayName: String): Boolean {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        }
        return contentResolver.update(Uri.parse(uri), values, null, null) == 1
    }

    override fun delete(uri: String): Boolean = contentResolver.delete(Uri.parse(uri), null, null) == 1

    override fun displayName(uri: String): String? {
        val cursor = contentResolver.query(
            Uri.parse(uri),
            arrayOf(MediaStore.Images.Media.DISPLAY_NAME),
            null,
            null,
            null,
        )
        return cursor?.use {
            // Only the first row is read; an empty result gives null, as does a null cursor.
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    // A URI resolves when a stream can be opened for it; any failure counts as unresolvable.
    override fun canResolve(uri: String): Boolean =
        try {
            contentResolver.openInputStream(Uri.parse(uri))?.use { true } ?: false
        } catch (_: Exception) {
            false
        }

    override fun existence(uri: String): DiagnosisPhotoExistence =
        try {
            val cursor = contentResolver.query(
                Uri.parse(uri),
                arrayOf(MediaStore.Images.Media._ID),
                null,
                null,
                null,
            )
            // A null cursor becomes an error rather than Absent, since it says nothing about
            // whether the row exists.
            if (cursor == null) {
                DiagnosisPhotoExistence.Error(IllegalStateException("MediaStore existence query returned no cursor"))
            } else {
                // Any row at all counts as present; the _ID value itself is never read.
                cursor.use { queriedCursor ->
                    if (queriedCursor.moveToFirst()) DiagnosisPhotoExistence.Present else DiagnosisPhotoExistence.Absent
                }
            }
        } catch (error: Exception) {
            DiagnosisPhotoExistence.Error(error)
        }
}
