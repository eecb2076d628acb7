package cn.cydania.medical.ui.diagnosis

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The program's picture validator: a photo passes when its uri can be opened and read as an
 * image; otherwise it is rejected and has to be retaken.
 */
internal class PictureAvailabilityService(
    private val contentResolver: ContentResolver,
) : PictureValidator {
    override suspend fun validate(uri: String, step: DiagnosisStep): PhotoValidation = withContext(Dispatchers.IO) {
        // Only the header is decoded; an unreadable or non-image file leaves both sizes at -1.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (_: FileNotFoundException) {
        }
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            PhotoValidation.Valid
        } else {
            PhotoValidation.Rejected("${step.displayName}照片无法读取，请重拍")
        }
    }
}
