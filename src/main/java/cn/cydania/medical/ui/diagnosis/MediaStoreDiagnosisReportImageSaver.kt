/*
 * Saves a screenshot of a WebView's full report as a lossless WebP image in shared storage through
 * MediaStore. `save` waits for the WebView's next visual-state callback and captures the bitmap
 * there. It chooses a display name and relative path from the injected clock's current time, then
 * hands the bitmap to a background executor. `saveBitmap` inserts a hidden pending entry, writes
 * the encoded image and then publishes the entry. It deletes the entry if writing or publishing
 * fails, and the bitmap is recycled after the save attempt either way.
 */
package cn.cydania.medical.ui.diagnosis

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore
import android.webkit.WebView
import java.time.Clock
import java.time.LocalDateTime

/** Saves complete diagnosis report screenshots through MediaStore. */
class MediaStoreDiagnosisReportImageSaver(
    private val contentResolver: ContentResolver,
    private val clock: Clock = Clock.systemDefaultZone(),
) : DiagnosisReportImageSaver {
    override fun save(webView: WebView) {
        val requestId = System.nanoTime()
        // The capture is deferred until the WebView reports that content drawn before this request
        // is ready to render, so the screenshot does not come from a stale frame.
        webView.postVisualStateCallback(requestId, object : WebView.VisualStateCallback() {
            override fun onComplete(completedRequestId: Long) {
                // If capturing throws or returns null, the save is dropped without any error being
                // reported.
                val capturedBitmap = runCatching { captureWholeWebView(webView) }.getOrNull() ?: return
                val target = diagnosisReportImageTarget(LocalDateTime.now(clock))
                // Only encoding and storage run on the executor; the `finally` recycles the bitmap
                // even when `saveBitmap` throws.
                REPORT_IMAGE_IO_EXECUTOR.execute {
                    try {
                        saveBitmap(capturedBitmap, target)
                    } finally {
                        capturedBitmap.recycle()
                    }
                }
            }
        })
    }

    private fun saveBitmap(bitmap: Bitmap, target: DiagnosisReportImageTarget) {
        val entry = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, target.displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, REPORT_IMAGE_MIME_TYPE)
            put(MediaStore.MediaColumns.RELATIVE_PATH, target.relativePath)
            // A pending flag of 1 keeps the new entry hidden from other apps until the image is
            // fully written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // If the insert fails or returns null, there is no entry to clean up, so the method just
        // returns.
        val item = contentResolver.runCatching { insert(collection, entry) }.getOrNull() ?: return
        val written = runCatching {
            val output = checkNotNull(contentResolver.openOutputStream(item, "w")) {
                "Unable to open WebP destination"
            }
            output.use {
                check(bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, WEBP_QUALITY, it)) {
                    "Unable to encode WebP report"
                }
            }
        }.isSuccess
        // The entry counts as published only if the image was written and the update changed
        // exactly one row.
        val published = written && runCatching {
            contentResolver.update(
                item,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            ) == 1
        }.getOrDefault(false)
        // Remove the pending entry when writing or publishing failed.
        if (!published) runCatching { contentResolver.delete(item, null, null) }
    }
}
