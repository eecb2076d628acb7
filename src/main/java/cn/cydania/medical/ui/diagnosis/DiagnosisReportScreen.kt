/*
 * Shows a generated diagnosis report and lets the user print it, save it as an image, retry after
 * a failure or end the diagnosis. `DiagnosisReportScreen` loads the report through `produceState`
 * keyed on the request, a retry counter and the loader. `ReportContent` turns the result into a
 * spinner, an error with a retry button, or a `ReportWebView`. When the WebView hands itself back,
 * it is kept in `printableWebView`. That holder enables the header's print button and starts a
 * save that is tracked per retry generation. Sizes come from design pixels times a width-based
 * scale, and printing goes through the system `PrintManager` unless the caller supplies its own
 * printer.
 */
package cn.cydania.medical.ui.diagnosis

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import cn.cydania.medical.BuildConfig
import cn.cydania.medical.R
import cn.cydania.medical.ui.MedicalTopAppBar
import cn.cydania.medical.ui.medicalScreenInsets
import kotlin.math.max

private const val REPORT_WIDTH = 750f
private val ReportInk = Color(0xFF1A2625)
private val ReportCard = Color(0xFFFFFCF7)
private val ReportGold = Color(0xFFC09351)

@Composable
fun DiagnosisReportScreen(
    request: DiagnosisReportRequest,
    reportLoader: DiagnosisReportLoader,
    onBackClick: () -> Unit,
    onDiagnosisEndClick: () -> Unit,
    modifier: Modifier = Modifier,
    imageSaver: DiagnosisReportImageSaver? = null,
    onPrintWebView: ((WebView) -> Unit)? = null,
    saveReportEnabled: Boolean = true
) {
    val context = LocalContext.current
    // Bumping this counter restarts the load, resets the WebView holder keyed on it and relaunches
    // the save effect. It starts at 0 and only ever grows.
    var retryGeneration by remember { mutableIntStateOf(0) }
    // Keyed on request and retry generation, so a new request or a retry starts with no WebView,
    // and printing stays disabled until the new page hands its view back.
    val printableWebView = remember(request, retryGeneration) { mutableStateOf<WebView?>(null) }
    // -1 sits below every generation, since the counter starts at 0. Keying on the request resets
    // it when a different report is shown.
    var savedImageGeneration by remember(request) { mutableIntStateOf(-1) }
    // A caller-supplied print function wins; otherwise the WebView goes to the system print
    // service through `printWebView`.
    val print = remember(context, onPrintWebView) {
        onPrintWebView ?: { webView: WebView -> printWebView(context, webView) }
    }
    val saver = remember(context, imageSaver) {
        imageSaver ?: MediaStoreDiagnosisReportImageSaver(context.contentResolver)
    }
    // `produceState` keeps its value across key changes, so after a retry the previous result,
    // such as an error, stays on screen until the new `load` returns. Only the first load shows
    // the spinner.
    val report by produceState<DiagnosisReportLoadResult?>(
        initialValue = null,
        key1 = request,
        key2 = retryGeneration,
        key3 = reportLoader
    ) {
        value = reportLoader.load(request)
    }
    // Drops any stored WebView while the result is not a success, which disables print and keeps
    // the save effect from running on a stale page.
    LaunchedEffect(report) {
        if (report !is DiagnosisReportLoadResult.Success) {
            printableWebView.value = null
        }
    }
    // Reruns whenever a WebView is stored, the save flag flips or a retry happens. With no WebView
    // it returns at once.
    LaunchedEffect(printableWebView.value, saveReportEnabled, retryGeneration) {
        val webView = printableWebView.value ?: return@LaunchedEffect
        if (shouldSaveDiagnosisReport(
                saveReportEnabled,
                savedImageGeneration,
                retryGeneration
            )
        ) {
            // The generation is recorded before saving, so any later run of this effect passes the
            // updated value to the check. A save that throws is swallowed by `runCatching` and
            // never surfaced.
            savedImageGeneration = retryGeneration
            runCatching { saver.save(webView) }
        }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFE8B473), Color(0xFFFFE6C9))))
            .medicalScreenInsets()
            .testTag("diagnosis_report_screen")
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Wider than tall counts as landscape, which picks the 1920-pixel design instead of
            // the 750-pixel one.
            val horizontal = maxWidth > maxHeight
            // Layout sizes are given in design pixels: 1920 wide in landscape, 750 wide in
            // portrait. For example, a 1080 dp wide portrait screen gives scale 1.44, so toDp(24f)
            // is 34.56 dp.
            val scale = maxWidth.value / if (horizontal) 1920f else REPORT_WIDTH
            val toDp = ReportLayoutScaleDp(scale)
            Image(
                painter = painterResource(R.drawable.diagnosis_capture_texture),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(if (horizontal) maxHeight * 0.4675f else 234.dp),
                contentScale = ContentScale.FillBounds
            )
            // The decorative medicine picture is drawn only in landscape, pinned to the top-right
            // corner.
            if (horizontal) Image(
                painter = painterResource(R.drawable.diagnosis_capture_medicine),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).size(toDp(672f), toDp(650f)),
                contentScale = ContentScale.Fit
            )
            Column(modifier = Modifier.fillMaxSize()) {
                // The header height is a fixed 64 dp and does not follow the scale.
                Box(Modifier.fillMaxWidth().height(64.dp)) {
                    ReportHeader(
                        onBackClick = onBackClick,
                        printEnabled = printableWebView.value != null,
                        onPrintClick = { printableWebView.value?.let(print) },
                        scale = scale,
                        toDp = toDp
                    )
                }
                Spacer(Modifier.height(if (horizontal) 0.dp else toDp(24f)))
                // The report's base URL combines the build's API base with the request's endpoint
                // path. The WebView uses it to resolve relative links in the HTML.
                val baseUrl = diagnosisReportEndpoint(BuildConfig.MEDICAL_API_BASE_URL, request.endpointPath)
                // `weight(1f)` gives the report card all height left after the header, the spacers
                // and the end button. The card uses its own scale converter.
                ReportContent(
                    result = report,
                    baseUrl = baseUrl,
                    onRetry = { retryGeneration += 1 },
                    onWebViewLoaded = { printableWebView.value = it },
                    scale = scale,
                    toDp = ReportContentScaleDp(scale),
                    modifier = Modifier
                        .padding(horizontal = toDp(if (horizontal) 40f else 25f))
                        .fillMaxWidth()
                        .weight(1f)
                )
                Spacer(Modifier.height(toDp(24f)))
                DiagnosisEndButton(
                    onClick = onDiagnosisEndClick,
                    scale = scale,
                    toDp = ReportEndButtonScaleDp(scale),
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                Spacer(Modifier.height(toDp(if (horizontal) 33f else 39f)))
            }
        }
    }
}

/**
 * Wraps the shared top app bar and adds a print button to it. The button stays disabled while no
 * WebView is stored.
 */
@Composable
private fun ReportHeader(
    onBackClick: () -> Unit,
    printEnabled: Boolean,
    onPrintClick: () -> Unit,
    scale: Float,
    toDp: (Float) -> Dp
) = MedicalTopAppBar(
    "全息诊断",
    onBackClick,
    backDescription = "返回图像检查"
) {
    TextButton(
        onClick = onPrintClick,
        enabled = printEnabled,
        modifier = Modifier
            .testTag("diagnosis_report_header_print")
            .semantics { contentDescription = "打印报告" },
        content = printButtonContent
    )
}

/**
 * Draws a printer outline using only fractions of the canvas size, so it scales to any box. The
 * stroke is 5.5% of the shorter side, but never thinner than 1 dp.
 */
@Composable
internal fun PrinterIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = Stroke(width = max(1.dp.toPx(), size.minDimension * 0.055f))
        val color = Color(0xFF333333)
        // Body of the printer: a rounded rectangle spanning 84% of the width.
        drawRoundRect(color, Offset(size.width * 0.08f, size.height * 0.29f), Size(size.width * 0.84f, size.height * 0.43f), CornerRadius(size.width * 0.06f), style = stroke)
        // Paper tray on top, which overlaps the body's upper edge.
        drawRect(color, Offset(size.width * 0.25f, size.height * 0.08f), Size(size.width * 0.5f, size.height * 0.3f), style = stroke)
        // Output sheet below, which overlaps the body's lower edge.
        drawRect(color, Offset(size.width * 0.25f, size.height * 0.57f), Size(size.width * 0.5f, size.height * 0.34f), style = stroke)
        // A small filled dot on the right of the body, sized from the stroke width.
        drawCircle(color, stroke.width * 0.7f, Offset(size.width * 0.77f, size.height * 0.46f))
    }
}

/**
 * Picks the card's contents from the load result. null means still loading, `Error` shows its
 * message with a retry button, and `Success` shows the WebView.
 */
@Composable
private fun ReportContent(
    result: DiagnosisReportLoadResult?,
    baseUrl: String,
    onRetry: () -> Unit,
    onWebViewLoaded: (WebView) -> Unit,
    scale: Float,
    toDp: (Float) -> Dp,
    modifier: Modifier
) = Box(
    modifier = modifier.clip(RoundedCornerShape(toDp(8f))).background(ReportCard),
    contentAlignment = Alignment.Center
) {
    when (result) {
        null -> Box(contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(toDp(54f)), color = ReportGold)
            Text("正在生成诊断报告…", fontSize = (24f * scale).sp, color = ReportInk, modifier = Modifier.offset(y = toDp(68f)))
        }
        is DiagnosisReportLoadResult.Error -> Box(Modifier.size(toDp(560f), toDp(220f)), contentAlignment = Alignment.Center) {
            Text(result.message, modifier = Modifier.offset(y = toDp(-48f)), fontSize = (23f * scale).sp, color = Color(0xFF8E2C25), textAlign = TextAlign.Center)
            Box(
                modifier = Modifier
                    .offset(y = toDp(58f))
                    .size(toDp(220f), toDp(64f).coerceAtLeast(48.dp))
                    .clip(RoundedCornerShape(toDp(32f)))
                    .background(ReportGold)
                    .clickable(role = Role.Button, onClick = onRetry)
                    .testTag("diagnosis_report_retry"),
                contentAlignment = Alignment.Center
            ) { Text("重新生成", color = Color.White, fontSize = (23f * scale).sp, fontWeight = FontWeight.Medium) }
        }
        is DiagnosisReportLoadResult.Success -> ReportWebView(
            result = result,
            baseUrl = baseUrl,
            onLoaded = onWebViewLoaded,
            modifier = Modifier.fillMaxSize().testTag("diagnosis_report_webview")
        )
    }
}

/**
 * Hosts the report in a platform WebView and reloads it only when the page source changes.
 */
@Composable
private fun ReportWebView(
    result: DiagnosisReportLoadResult.Success,
    baseUrl: String,
    onLoaded: (WebView) -> Unit,
    modifier: Modifier
) {
    // The HTML is rebuilt only when the result object changes, not on every recomposition.
    val html = remember(result) { result.asHtmlDocument() }
    // This base-URL and HTML pair is stored as the view's tag. `update` compares against it, so
    // recompositions with the same pair do not reload the page.
    val source = remember(baseUrl, html) { baseUrl to html }
    // The client holds this state rather than the lambda, so it always calls the latest callback
    // without the WebView being recreated.
    val loaded = rememberUpdatedState(onLoaded)
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                // The same colour as `ReportCard` (0xFFFFFCF7), so the WebView blends into the
                // card before the page paints.
                setBackgroundColor(android.graphics.Color.rgb(255, 252, 247))
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                webViewClient = ReportWebViewClient(loaded)
            }
        },
        update = { view ->
            if (view.tag != source) {
                view.tag = source
                // `loadDataWithBaseURL` uses the result's own encoding. The history URL is null.
                view.loadDataWithBaseURL(baseUrl, html, "text/html", result.encoding, null)
            }
        }
    )
}

/**
 * A content type containing "html", such as "text/html; charset=utf-8", is used as is. Any other
 * content is escaped and wrapped in a `pre` block with a mobile viewport, so long lines wrap
 * instead of scrolling sideways.
 */
private fun DiagnosisReportLoadResult.Success.asHtmlDocument(): String =
    if (contentType.contains("html", ignoreCase = true)) content
    else "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head><body><pre style=\"white-space:pre-wrap;word-break:break-word\">${content.escapeHtml()}</pre></body></html>"

/**
 * Escapes the five HTML-special characters, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". The
 * builder starts at the input length and grows as entities lengthen it.
 */
private fun String.escapeHtml() = buildString(length) {
    for (char in this@escapeHtml) append(when (char) {
        '&' -> "&amp;"
        '<' -> "&lt;"
        '>' -> "&gt;"
        '"' -> "&quot;"
        '\'' -> "&#39;"
        else -> char
    })
}

/**
 * Shows LAN printers in a dialog, with the selected one in bold and a check mark. A null
 * `selectedPrinterId` marks none of them. Choosing a printer only calls `onSelect`, so the dialog
 * closes only when the caller acts on it or the user dismisses it through `onDismiss`.
 */
@Composable
fun PrinterSelectionDialog(
    printers: List<LanPrinter>,
    selectedPrinterId: String?,
    onSelect: (LanPrinter) -> Unit,
    onDismiss: () -> Unit,
    scale: Float
) = Dialog(onDismissRequest = onDismiss) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(ReportCard)
            .padding(vertical = 12.dp)
            .testTag("diagnosis_printer_dialog")
    ) {
        Text("选择打印机", modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp), color = ReportInk, fontSize = (26f * scale).sp, fontWeight = FontWeight.Bold)
        // The list scrolls, so a long list of printers still fits inside the dialog.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            printers.forEach { printer ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .clickable(role = Role.Button) { onSelect(printer) }
                        .padding(horizontal = 24.dp)
                        .testTag("diagnosis_printer_option_${printer.id}"),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(printer.name, color = ReportInk, fontSize = (21f * scale).sp, fontWeight = if (printer.id == selectedPrinterId) FontWeight.Bold else FontWeight.Normal)
                    if (printer.id == selectedPrinterId) Text("✓", Modifier.align(Alignment.CenterEnd), color = ReportGold, fontSize = (24f * scale).sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * The outer box is the touch target and is at least 48 dp tall. The inner box draws the gold pill.
 * With indication set to null, tapping shows no ripple.
 */
@Composable
private fun DiagnosisEndButton(onClick: () -> Unit, scale: Float, toDp: (Float) -> Dp, modifier: Modifier) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(toDp(300f), toDp(70f).coerceAtLeast(48.dp))
            .clickable(interactionSource = interactionSource, indication = null, role = Role.Button, onClick = onClick)
            .testTag("diagnosis_report_end"),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(toDp(35f)))
                .background(ReportGold),
            contentAlignment = Alignment.Center
        ) {
            // The label never goes below 14 sp. For example, scale 0.5 gives 12 sp, which is
            // raised to 14 sp.
            Text("结束诊断", color = Color.White, fontSize = (24f * scale).coerceAtLeast(14f).sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** A design length times the screen scale, in dp units. */
internal fun reportScreenScaleValue(scale: Float, value: Float): Float = value * scale

/**
 * Returns whatever callback the state holds at the moment of the call. A later update to the state
 * does not change a function already returned.
 */
internal fun reportWebViewOnLoaded(onLoaded: State<(WebView) -> Unit>): (WebView) -> Unit = onLoaded.value

/**
 * Sends the WebView's current page to the system print service as a colour A4 job.
 */
private fun printWebView(context: Context, webView: WebView) {
    val manager = context.getSystemService(PrintManager::class.java)!!
    val name = "全息诊断报告"
    val attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        .build()
    // The job name is reused as the document name for the WebView's print adapter.
    manager.print(name, webView.createPrintDocumentAdapter(name), attributes)
}
