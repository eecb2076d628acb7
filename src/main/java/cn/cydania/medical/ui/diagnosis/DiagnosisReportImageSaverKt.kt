/*
 * Supports saving a diagnosis report WebView as one long WebP picture. longScreenshotDimensions
 * shrinks the full content size to fit WebP's side limit and a pixel budget. captureWholeWebView
 * uses that result to stretch the view to full height, draw it into a scaled bitmap and restore
 * it. diagnosisReportImageTarget builds the file name and dated folder.
 */
@file:JvmName("DiagnosisReportImageSaverKt")

package cn.cydania.medical.ui.diagnosis

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * <p>整张诊断报告长截图使用 WebP 编码。</p>
 */
internal const val REPORT_IMAGE_MIME_TYPE = "image/webp"

/**
 * <p>WebP 单边允许的最大像素尺寸。</p>
 */
private const val WEBP_MAX_DIMENSION = 16_383

/**
 * <p>长截图像素总数上限为 3200 万，ARGB_8888 下约 128 MB。</p>
 */
private const val MAX_SCREENSHOT_PIXELS = 32_000_000L

/**
 * <p>保真优先：WebP 编码质量取上限 100。</p>
 */
internal const val WEBP_QUALITY: Int = 100

/**
 * <p>报告按日期目录存放，文件名只带时分。</p>
 */
private val REPORT_IMAGE_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

private val REPORT_IMAGE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HHmm")

/**
 * <p>报告图片写入在单个后台守护线程上串行执行。</p>
 */
internal val REPORT_IMAGE_IO_EXECUTOR: ExecutorService =
    Executors.newSingleThreadExecutor { task ->
        Thread(task, "diagnosis-report-webp-writer").apply { isDaemon = true }
    }

/**
 * <p>生成 `全息诊断报告HHmm.webp` 及按日期划分的相对保存路径。</p>
 */
internal fun diagnosisReportImageTarget(now: LocalDateTime): DiagnosisReportImageTarget =
    DiagnosisReportImageTarget(
        displayName = "全息诊断报告${now.format(REPORT_IMAGE_TIME)}.webp",
        relativePath = "Documents/灵枢云境/${now.format(REPORT_IMAGE_DATE)}/",
    )

/**
 * <p>等比例缩放并返回实际 scale；该比例同时用于设置位图坐标矩阵，保证 WebView 坐标正确映射。
 * 宽、高、面积三个上限取较小比例，并避免对已经小于上限的截图做任何内容放大。</p>
 */
internal fun longScreenshotDimensions(
    contentWidth: Int,
    contentHeight: Int,
): LongScreenshotDimensions {
    require(contentWidth > 0 && contentHeight > 0)

    val widthScale = WEBP_MAX_DIMENSION.toFloat() / contentWidth
    val heightScale = WEBP_MAX_DIMENSION.toFloat() / contentHeight
    // The product is computed in Long so large pages do not overflow Int; the square root spreads
    // the area cut evenly over both sides.
    val pixelScale = sqrt(MAX_SCREENSHOT_PIXELS.toDouble() / (contentWidth.toLong() * contentHeight))
        .toFloat()
        .coerceAtMost(1f)
    // Example: 1080 by 40000 gives width 15.17, height about 0.4096 and pixel 0.86, so scale is
    // about 0.4096 and the result is about 442 by 16383.
    val scale = minOf(1f, widthScale, heightScale, pixelScale)

    return LongScreenshotDimensions(
        width = (contentWidth * scale).roundToInt().coerceAtLeast(1),
        height = (contentHeight * scale).roundToInt().coerceAtLeast(1),
        scale = scale,
    )
}

/**
 * <p>临时把 WebView 布局撑到完整内容高度后绘制到位图；无论成功失败都恢复原位置、尺寸与滚动位置，
 * 失败时回收位图。</p>
 */
internal fun captureWholeWebView(webView: WebView): Bitmap {
    val viewWidth = webView.width
    val viewHeight = webView.height
    require(viewWidth > 0 && viewHeight > 0) { "WebView is not laid out" }

    // contentHeight is in page units, so it is multiplied by the WebView's scale to get view
    // pixels; the visible height is a lower bound.
    val contentHeight = maxOf(viewHeight, (webView.contentHeight * webView.scale).roundToInt())
    val dimensions = longScreenshotDimensions(viewWidth, contentHeight)
    val originalWidthSpec = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY)
    val captureHeightSpec = View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY)
    val originalHeightSpec = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY)
    val originalLeft = webView.left
    val originalTop = webView.top
    val originalScrollX = webView.scrollX
    val originalScrollY = webView.scrollY
    // The bitmap is allocated before try, so a failed allocation leaves the view untouched and
    // nothing needs recycling.
    val bitmap = Bitmap.createBitmap(dimensions.width, dimensions.height, Bitmap.Config.ARGB_8888)

    try {
        // Laying out at the full content height lets draw render the whole page, not just the
        // visible part; scrolling to 0,0 starts at the top.
        webView.measure(originalWidthSpec, captureHeightSpec)
        webView.layout(0, 0, viewWidth, contentHeight)
        webView.scrollTo(0, 0)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            // Scaling the canvas by the same factor used for the bitmap size maps view coordinates
            // into the smaller bitmap.
            scale(dimensions.scale, dimensions.scale)
            webView.draw(this)
        }
    } catch (throwable: Throwable) {
        bitmap.recycle()
        throw throwable
    } finally {
        // Runs on success and failure alike, restoring position, size and scroll.
        webView.measure(originalWidthSpec, originalHeightSpec)
        webView.layout(originalLeft, originalTop, originalLeft + viewWidth, originalTop + viewHeight)
        webView.scrollTo(originalScrollX, originalScrollY)
    }
    return bitmap
}
