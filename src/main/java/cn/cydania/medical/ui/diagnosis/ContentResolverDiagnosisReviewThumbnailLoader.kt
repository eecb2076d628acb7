/*
 * Decodes a content URI into a Compose thumbnail on the IO dispatcher, downsampling inside the
 * ImageDecoder header callback so large photos are never decoded at full size. Decode, I/O,
 * permission and bad-argument failures become an Error state carrying the exception message, while
 * coroutine cancellation is rethrown.
 */
package cn.cydania.medical.ui.diagnosis

import android.content.ContentResolver
import android.graphics.ImageDecoder
import android.net.Uri

import androidx.compose.ui.graphics.asImageBitmap

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ContentResolverDiagnosisReviewThumbnailLoader(
    private val resolver: ContentResolver,
) : DiagnosisReviewThumbnailLoader {
    override suspend fun load(uri: String): DiagnosisReviewThumbnailState =
        withContext(Dispatchers.IO) {
            try {
                val source = ImageDecoder.createSource(resolver, Uri.parse(uri))
                val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    // Downsample so the longer side ends up around 512 px.
                    val maxSide = maxOf(info.size.width, info.size.height)
                    // Example: a 4000×3000 photo gives ceil(4000/512) = 8 and decodes to 500×375;
                    // any image 512 px or smaller gives 1, meaning no downsampling.
                    decoder.setTargetSampleSize(
                        ceil(maxSide / 512.0f).toInt().coerceAtLeast(1),
                    )
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
                DiagnosisReviewThumbnailState.Success(bitmap.asImageBitmap())
            } catch (error: CancellationException) {
                // Rethrown so cancellation reaches the caller instead of being reported as a
                // failed thumbnail.
                throw error
            } catch (error: ImageDecoder.DecodeException) {
                DiagnosisReviewThumbnailState.Error(error.message)
            } catch (error: IOException) {
                DiagnosisReviewThumbnailState.Error(error.message)
            } catch (error: SecurityException) {
                DiagnosisReviewThumbnailState.Error(error.message)
            } catch (error: IllegalArgumentException) {
                DiagnosisReviewThumbnailState.Error(error.message)
            }
        }
}
