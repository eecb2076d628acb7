/*
 * Shows one saved personal report image full screen, decoded off the main thread at a size matched
 * to the screen. The viewer parses the report's content URI and derives a target pixel width from
 * the screen width. It hands both to produceState, which runs decodeReportImage on the IO
 * dispatcher and stores the outcome as a Result. decodeReportImage reads the image bounds, asks
 * reportImageSampleSize for a downsampling factor and then decodes. A null state shows a spinner,
 * a failure shows an error message, and a success shows the bitmap in a vertically scrolling box.
 */
package cn.cydania.medical.ui.reports

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import cn.cydania.medical.ui.medicalScreenInsets
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Largest power-of-two sample size that still keeps the decoded width at or above targetWidth.
internal fun reportImageSampleSize(
    imageWidth: Int,
    targetWidth: Int,
): Int {
    // Zero or negative sizes throw IllegalArgumentException. Example: imageWidth 3000 and
    // targetWidth 700 give 1500 ≥ 700, so 2; then 750 ≥ 700, so 4; then 375 < 700, so the result
    // is 4 and the decoded width is 750.
    require(imageWidth > 0 && targetWidth > 0)
    var sampleSize = 1
    while (imageWidth / (sampleSize * 2) >= targetWidth) {
        sampleSize *= 2
    }
    return sampleSize
}

@Composable
fun PersonalReportImageViewer(
    report: PersonalReport,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val contentResolver: ContentResolver = context.contentResolver
    val uri = Uri.parse(report.contentUri)
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // The 24dp matches the 12dp horizontal padding on each side of the image box below, so the
    // target is the width the image is actually drawn at.
    val targetWidthPixels = with(density) {
        (configuration.screenWidthDp.dp - 24.dp).roundToPx()
    }
    // The state starts as null, which means loading. The decode restarts whenever uri or
    // targetWidthPixels changes, for example when a rotation changes the screen width.
    val bitmap by produceState<Result<Bitmap>?>(
        initialValue = null,
        uri,
        targetWidthPixels,
    ) {
        value = withContext(Dispatchers.IO) {
            // Any exception from decodeReportImage, including a missing file or a failed require
            // or error check, becomes a failed Result, which shows the error message instead of
            // crashing.
            runCatching {
                decodeReportImage(
                    contentResolver = contentResolver,
                    uri = uri,
                    targetWidth = targetWidthPixels,
                )
            }
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(ReportViewerBackground)
            .medicalScreenInsets()
            .testTag("personal_report_image_viewer"),
    ) {
        // Scale factors relative to a 750 x 1624 design canvas.
        val horizontalScale = maxWidth.value / 750f
        val verticalScale = maxHeight.value / 1624f

        Column(modifier = Modifier.fillMaxSize()) {
            // x and y map design-canvas units to dp; at 375dp wide, horizontalScale is 0.5, so
            // x(100) is 50dp. textScale takes the smaller factor so text fits both axes.
            PersonalReportsHeader(
                x = { horizontalScale * it.dp },
                y = { verticalScale * it.dp },
                textScale = minOf(horizontalScale, verticalScale),
                title = report.displayName.removeSuffix(".webp"),
                backDescription = "返回个人报告",
                onBackClick = onClose,
                modifier = Modifier.testTag("personal_report_image_back"),
            )

            when (val state = bitmap) {
                null -> ReportImageViewerStatus(message = "正在打开报告…", isLoading = true)
                else -> state.fold(
                    onSuccess = { resolved ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Image(
                                bitmap = resolved.asImageBitmap(),
                                contentDescription = "完整诊断报告",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(
                                        resolved.width.toFloat() / resolved.height.toFloat(),
                                    ),
                                contentScale = ContentScale.FillWidth,
                            )
                        }
                    },
                    onFailure = {
                        ReportImageViewerStatus(message = "报告无法打开")
                    },
                )
            }
        }
    }
}

@Composable
private fun ReportImageViewerStatus(
    message: String,
    isLoading: Boolean = false,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (isLoading) {
                CircularProgressIndicator(color = ReportAccent)
            }
            Text(
                text = message,
                modifier = Modifier.padding(top = if (isLoading) 16.dp else 0.dp),
                color = ReportViewerInk,
                fontSize = 18.sp,
            )
        }
    }
}

@Throws(FileNotFoundException::class)
fun decodeReportImage(
    contentResolver: ContentResolver,
    uri: Uri,
    targetWidth: Int,
): Bitmap {
    // First pass reads only the image bounds to pick a sample size.
    val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // openInputStream may return null, which error turns into an IllegalStateException.
    val boundsInput = contentResolver.openInputStream(uri) ?: error("Unable to open WebP report")
    boundsInput.use { input ->
        BitmapFactory.decodeStream(input, null, boundsOptions)
    }
    // An unreadable or unsupported stream leaves the bounds non-positive, so this throws before
    // any pixels are decoded.
    require(boundsOptions.outWidth > 0 && boundsOptions.outHeight > 0) {
        "Invalid WebP report"
    }

    val decodeOptions = BitmapFactory.Options().apply {
        // The decoder shrinks both dimensions by this power of two, which keeps the aspect ratio
        // and lowers memory.
        inSampleSize = reportImageSampleSize(boundsOptions.outWidth, targetWidth)
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // The stream is opened again because the bounds pass consumed and closed the first one. A null
    // stream or a null decode result both end in error.
    return contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, decodeOptions)
    } ?: error("Unable to decode WebP report")
}

/**
 * These colours are shared by the viewer background, the status text and the loading spinner.
 */
private val ReportViewerBackground = Color(0xFFF8F3E8)
private val ReportViewerInk = Color(0xFF1A2625)
private val ReportAccent = Color(0xFF984800)
