/*
 * Builds the device settings screen: each card reads a value from DevicePreferences flows or from
 * system services, and each picker dialog writes the user's choice back through a
 * DevicePreferences save method. The flows feed state, and state drives both the card subtitles
 * and the dialogs, so a saved choice shows up again through the same flow. Layout sizes scale with
 * designDp, taken from the available width, and switch between a paired tablet layout and a
 * stacked phone layout. A LAN printer scanner and an HTTP client are started or created here and
 * handed to DisposableEffects. The reset action launches a remote settings sync and guards against
 * re-entry with a shared MutableState flag.
 */
package cn.cydania.medical.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cydania.medical.BuildConfig
import cn.cydania.medical.data.DevicePreferences
import cn.cydania.medical.ui.MedicalTopAppBar
import cn.cydania.medical.ui.diagnosis.LanPrinterScanner
import cn.cydania.medical.ui.diagnosis.NsdLanPrinterScanner
import cn.cydania.medical.ui.diagnosis.PrinterSelectionDialog
import cn.cydania.medical.ui.medicalScreenInsets
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Entry composable; when printerScanner is null an NSD-based scanner is built from the context,
 * and syncRemoteSettings is passed unchanged to the sync helper when reset is tapped.
 */
@Composable
fun SettingsScreen(onHomeClick: () -> Unit, expired: String? = null, onInquiryClick: () -> Unit = {}, onDiagnosisClick: () -> Unit = {}, onPersonalReportsClick: () -> Unit = {}, modifier: Modifier = Modifier, printerScanner: LanPrinterScanner? = null, syncRemoteSettings: (suspend () -> Result<Unit>)? = null) {
    val context = LocalContext.current
    // Recreated only when the context changes, so every recomposition shares one preferences
    // instance.
    val preferences = remember(context) { DevicePreferences(context) }
    // Remembered with no key, so one client lives for the whole time this screen is in the
    // composition; connects time out after 10 s, and requests and idle sockets after 15 s.
    val networkClient = remember { HttpClient(Android) { install(HttpTimeout) { requestTimeoutMillis = 15_000L; connectTimeoutMillis = 10_000L; socketTimeoutMillis = 15_000L } } }
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Kept as a MutableState object, not only as a delegate, so the same flag can be passed to the
    // sync helper while the delegate below reads and writes it.
    val resettingState = remember { mutableStateOf(false) }
    var resetting by resettingState
    // Each collectAsState initial value is used until the first emission: null means "nothing
    // chosen yet" for camera, printer and engines, and 1f for zoom.
    val selectedCamera by preferences.camera.collectAsState(initial = null)
    val selectedCameraZoom by preferences.cameraZoom.collectAsState(initial = 1f)
    // Local draft so the slider thumb follows a drag at once instead of waiting for the stored
    // value to come back through the flow; the LaunchedEffect below re-syncs it.
    var cameraZoomDraft by remember { mutableStateOf(selectedCameraZoom) }
    val selectedPrinterId by preferences.print.collectAsState(initial = null)
    val selectedTtsEngine by preferences.tts.collectAsState(initial = null)
    val selectedSpeechEngine by preferences.speech.collectAsState(initial = null)
    // An injected scanner wins; a new NSD scanner is made only when none is given, and again if
    // the context or the injected scanner changes.
    val scanner = remember(context, printerScanner) { printerScanner ?: NsdLanPrinterScanner(context) }
    val scannerState by scanner.state.collectAsState()
    var printerDialogVisible by remember { mutableStateOf(false) }
    var cameraDialogVisible by remember { mutableStateOf(false) }
    var ttsDialogVisible by remember { mutableStateOf(false) }
    var speechDialogVisible by remember { mutableStateOf(false) }
    // With a saved camera, shows its label and ID, and any exception gives the unavailable text;
    // otherwise counts camera IDs, so two cameras yield "检测到 2 个摄像头，点击选择". The !! sits inside
    // runCatching, so a missing CameraManager ends in the read-failure text.
    val cameraSubtitle = remember(selectedCamera, context) {
        if (selectedCamera != null) runCatching { "${cameraDisplayLabel(context, selectedCamera.orEmpty())}（${selectedCamera.orEmpty()}）" }.getOrElse { "所选摄像头不可用" }
        else runCatching { val count = context.getSystemService(CameraManager::class.java)!!.cameraIdList.size; if (count == 0) "未检测到摄像头" else "检测到 $count 个摄像头，点击选择" }.getOrElse { "无法读取摄像头信息" }
    }
    // A null or blank ANDROID_ID falls back to a fixed placeholder, which is then shown and copied
    // like a real ID.
    val androidId = remember(context) {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: "无法获取"
    }
    // Build type, version name, version code and merchant joined with " · " into one row value.
    val appVersion = remember { "${BuildConfig.BUILD_TYPE} · ${BuildConfig.VERSION_NAME} · ${BuildConfig.VERSION_CODE} · ${BuildConfig.MERCHANT}" }
    // Starts scanning when the effect enters; the returned object supplies this effect's dispose
    // step, and a new scanner instance restarts the pair.
    DisposableEffect(scanner) {
        scanner.start()
        PrinterScannerDisposable(scanner)
    }
    // The client's disposal is delegated to the object this effect returns.
    DisposableEffect(networkClient) { RemoteSettingsClientDisposable(networkClient) }
    // Not remembered, because scanner state changes often. Priority: name of a discovered printer
    // whose id matches, then the saved id marked as not found (id "p1" gives "已选择：p1（当前未发现）"),
    // then the scanner error, then a scanning or nothing-found message.
    val printerSubtitle = scannerState.printers.firstOrNull { it.id == selectedPrinterId }?.name ?: selectedPrinterId?.let { "已选择：$it（当前未发现）" } ?: scannerState.errorMessage ?: if (scannerState.isScanning) "请选择局域网打印机" else "未发现局域网打印机"
    // The resolver lambda looks up installed TTS services and returns the label of the one whose
    // package equals the engine; a blank label or any exception yields null to
    // voiceEngineDisplayName.
    val ttsSubtitle = remember(selectedTtsEngine, context) { voiceEngineDisplayName(selectedTtsEngine) { engine -> runCatching { val pm = context.packageManager; val intent = Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE); pm.queryIntentServices(intent, 0).firstOrNull { it.serviceInfo.packageName == engine }?.loadLabel(pm)?.toString()?.takeIf { label -> label.isNotBlank() } }.getOrNull() }}
    // Discovered once per context, so services installed while the screen is open are not listed
    // until it is recreated.
    val speechServices = remember(context) { discoverSpeechRecognitionServices(context) }
    val speechSubtitle = remember(speechServices, selectedSpeechEngine) { speechRecognitionServiceLabel(speechServices, selectedSpeechEngine) }
    // Whenever the stored zoom emits, the draft is overwritten, which also replaces the initial 1f
    // once the real value loads.
    LaunchedEffect(selectedCameraZoom) { cameraZoomDraft = selectedCameraZoom }
    // Outer Box stacks the snackbar and dialogs above the scrolling content, because they are
    // declared after it.
    Box(modifier = modifier.fillMaxSize().background(Color(0xFFF9F3E7))) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().medicalScreenInsets()) {
            // "Tablet" here means only landscape proportions, width greater than height.
            val isTablet = maxWidth > maxHeight
            // Scale factor relative to the design width (1920 on tablets, 750 on phones)
            val designDp = if (isTablet) maxWidth.value / 1920f
            else maxWidth.value / 750f

            Box(modifier = Modifier.fillMaxSize().testTag("settings_screen")) {
                // Horizontal padding is 31 or 26 design units; top padding is a fixed 64dp on
                // tablets but 114 units on phones. For example, a 375dp-wide phone gives designDp
                // 0.5, so 13dp sides and 57dp top. The top bar is drawn later in the same Box,
                // over this column.
                Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = ((if (isTablet) 31f else 26f) * designDp).dp, top = if (isTablet) 64.dp else (114f * designDp).dp, end = ((if (isTablet) 31f else 26f) * designDp).dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Tablets pair cards in a Row with weight 1f each; phones stack the same cards
                    // full width.
                    if (isTablet) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                            SettingsDetectionCard(title = "摄像头", subtitle = cameraSubtitle, testTagPrefix = "settings_camera", contentDescription = "选择摄像头", designDp = designDp, enabled = true, onClick = { cameraDialogVisible = true }, modifier = Modifier.weight(1f))
                            // Each slider move updates the draft and also calls saveCameraZoom, so
                            // the value is stored during the drag, not only on release.
                            SettingsCameraZoomCard(zoomRatio = cameraZoomDraft, designDp = designDp, onZoomRatioChange = { cameraZoomDraft = it; preferences.saveCameraZoom(it) }, modifier = Modifier.weight(1f))
                        }
                    } else {
                        SettingsDetectionCard(title = "摄像头", subtitle = cameraSubtitle, testTagPrefix = "settings_camera", contentDescription = "选择摄像头", designDp = designDp, enabled = true, onClick = { cameraDialogVisible = true })
                        SettingsCameraZoomCard(zoomRatio = cameraZoomDraft, designDp = designDp, onZoomRatioChange = { cameraZoomDraft = it; preferences.saveCameraZoom(it) })
                    }
                    SettingsDetectionCard(title = "打印机", subtitle = printerSubtitle, testTagPrefix = "settings_printer", contentDescription = "选择局域网打印机", designDp = designDp, enabled = true, onClick = { printerDialogVisible = true })
                    if (isTablet) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                            SettingsDetectionCard(title = "语音引擎", subtitle = ttsSubtitle, testTagPrefix = "settings_tts", contentDescription = "选择语音引擎", designDp = designDp, enabled = true, onClick = { ttsDialogVisible = true }, modifier = Modifier.weight(1f))
                            SettingsDetectionCard(title = "语音识别", subtitle = speechSubtitle, testTagPrefix = "settings_speech", contentDescription = "选择语音识别服务", designDp = designDp, enabled = true, onClick = { speechDialogVisible = true }, modifier = Modifier.weight(1f))
                        }
                    } else { SettingsDetectionCard(title = "语音引擎", subtitle = ttsSubtitle, testTagPrefix = "settings_tts", contentDescription = "选择语音引擎", designDp = designDp, enabled = true, onClick = { ttsDialogVisible = true }); SettingsDetectionCard(title = "语音识别", subtitle = speechSubtitle, testTagPrefix = "settings_speech", contentDescription = "选择语音识别服务", designDp = designDp, enabled = true, onClick = { speechDialogVisible = true }) }
                    // Copies the same androidId string shown in the row, then confirms with a
                    // short toast.
                    SettingsDeviceInfoCard(deviceId = androidId, version = appVersion, expired = expired, designDp = designDp, onCopyDeviceId = { context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("设备 ID", androidId)); Toast.makeText(context, "设备 ID 已复制", Toast.LENGTH_SHORT).show() })
                }
                // Declared after the column, so the bar draws on top of scrolled content.
                MedicalTopAppBar(title = "设置", onBackClick = onHomeClick, backDescription = "返回首页", centerTitle = true, actions = {
                    TextButton(
                        onClick = { if (!resetting) { resetting = true; coroutineScope.launch { syncRemoteSettingsAndNotify(snackbarHostState, syncRemoteSettings, preferences, networkClient, resettingState) } } },
                        modifier = Modifier.testTag("settings_reset"),
                        enabled = !resetting,
                    ) { Canvas(modifier = Modifier.size(18.dp).testTag("settings_reset_icon")) { val sw = 2.dp.toPx(); drawArc(color = Color(0xFF17211F), startAngle = 50f, sweepAngle = 275f, useCenter = false, style = Stroke(width = sw, cap = StrokeCap.Round)); drawLine(color = Color(0xFF17211F), start = Offset(size.width * 0.82f, size.height * 0.13f), end = Offset(size.width * 0.91f, size.height * 0.34f), strokeWidth = sw, cap = StrokeCap.Round); drawLine(color = Color(0xFF17211F), start = Offset(size.width * 0.91f, size.height * 0.34f), end = Offset(size.width * 0.68f, size.height * 0.35f), strokeWidth = sw, cap = StrokeCap.Round) }; Spacer(modifier = Modifier.width(5.dp)); Text(text = if (resetting) "同步中…" else "重置", color = Color(0xFF17211F)) }
                })
            }
        }
        // Bottom-centered host for the messages the sync helper posts through snackbarHostState.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
        // The camera dialog receives saveCamera directly; this screen only hides it from the
        // dismiss callback.
        if (cameraDialogVisible) CameraDetectionDialog(selectedCamera, preferences::saveCamera) { cameraDialogVisible = false }
        // Choosing a printer stores its id and closes the dialog; the dialog always gets scale 1f
        // rather than designDp.
        if (printerDialogVisible) PrinterSelectionDialog(printers = scannerState.printers, selectedPrinterId = selectedPrinterId, onSelect = { preferences.savePrint(it.id); printerDialogVisible = false }, onDismiss = { printerDialogVisible = false }, scale = 1f)
        if (ttsDialogVisible) VoiceEngineDialog(selectedTtsEngine, preferences::saveTts) { ttsDialogVisible = false }
        // Unlike the camera and TTS dialogs, selection here both saves and closes the dialog from
        // this screen.
        if (speechDialogVisible) SpeechRecognitionServiceDialog(selectedSpeechEngine, { preferences.saveSpeech(it); speechDialogVisible = false }) { speechDialogVisible = false }
    }
}

/**
 * The whole card and the 56dp trailing chevron box both fire onClick; only the chevron carries
 * contentDescription for accessibility. Height is at least 74dp: at designDp 0.5 both terms give
 * 74dp.
 */
@Composable private fun SettingsDetectionCard(title: String, subtitle: String, testTagPrefix: String, contentDescription: String, designDp: Float, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val primary = Color(0xFF984800); val muted = Color(0xFFBD813A); val selector = Color(0xFFA16A2B); val border = Color(0xFFF2B97A); val cardColor = Color(0xFFFFFEF7)
    Box(modifier = modifier.fillMaxWidth().height(maxOf(74.dp, 148.dp * designDp)).testTag("${testTagPrefix}_card").clip(RoundedCornerShape(15.dp * designDp)).background(cardColor).border(1.dp, border, RoundedCornerShape(15.dp * designDp)).clickable(enabled = enabled, role = Role.Button, onClick = onClick)) {
        // The 64dp end padding keeps text clear of the 56dp chevron box.
        Column(modifier = Modifier.align(Alignment.CenterStart).padding(start = maxOf(12.dp, 24.dp * designDp), end = 64.dp)) {
            // Font is 32 design units clamped to 18..26sp, so designDp 0.5 gives 16, raised to
            // 18sp.
            Text(text = title, modifier = Modifier.testTag("${testTagPrefix}_title"), color = primary, fontSize = (designDp * 32f).coerceIn(18f, 26f).sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(maxOf(16.dp, 32.dp * designDp)))
            // The subtitle is capped at two lines and ellipsized, since printer names and error
            // messages can be long.
            Text(text = subtitle, modifier = Modifier.testTag("${testTagPrefix}_subtitle"), color = muted, fontSize = (designDp * 28f).coerceIn(14f, 22f).sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Box(modifier = Modifier.align(Alignment.CenterEnd).size(56.dp).testTag("${testTagPrefix}_selector").semantics { this.contentDescription = contentDescription }.clickable(enabled = enabled, role = Role.Button, onClick = onClick), contentAlignment = Alignment.Center) { Text(text = "›", color = selector, fontSize = (designDp * 32f).coerceAtLeast(20f).sp) }
    }
}

/**
 * Three info rows with 1dp dividers; only the device ID row gets a copy action, and a null expired
 * shows a fixed "unlimited" label. The 139dp minimum fits three 45dp rows plus two dividers:
 * 137dp.
 */
@Composable private fun SettingsDeviceInfoCard(deviceId: String, version: String, expired: String?, designDp: Float, onCopyDeviceId: () -> Unit) {
    val border = Color(0xFFF2B97A); val cardColor = Color(0xFFFFFEF7)
    Column(modifier = Modifier.fillMaxWidth().height(maxOf(139.dp, 275.dp * designDp)).testTag("settings_device_info").clip(RoundedCornerShape(15.dp * designDp)).background(cardColor).border(1.dp, border, RoundedCornerShape(15.dp * designDp))) {
        SettingsInfoRow("设备 ID", deviceId, maxOf(45.dp, 91.dp * designDp), onCopyDeviceId); Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(Color(0xFFF6EED6))); SettingsInfoRow("版本", version, maxOf(45.dp, 91.dp * designDp)); Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(Color(0xFFF6EED6))); SettingsInfoRow("到期时间", expired ?: "无限期", maxOf(45.dp, 91.dp * designDp))
    }
}

/**
 * The label column is fixed at 88dp and the value takes the remaining width on one ellipsized
 * line; the copy box appears only when onCopy is non-null, with a test tag fixed to the device ID.
 */
@Composable private fun SettingsInfoRow(label: String, value: String, height: Dp, onCopy: (() -> Unit)? = null) {
    Row(modifier = Modifier.fillMaxWidth().height(height).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, modifier = Modifier.width(88.dp), color = Color(0xFF984800), fontWeight = FontWeight.Bold, fontSize = 16.sp); Text(text = value, color = Color(0xFFBD813A), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)); if (onCopy != null) { Box(modifier = Modifier.size(40.dp).testTag("settings_device_id_copy").semantics { contentDescription = "复制设备 ID" }.clickable(role = Role.Button, onClick = onCopy), contentAlignment = Alignment.Center) { Text("⧉", color = Color(0xFF984800), fontSize = 24.sp) } }
    }
}

/**
 * Zoom card holding the title and a stepped slider whose thumb shows the current ratio.
 */
@Composable private fun SettingsCameraZoomCard(zoomRatio: Float, designDp: Float, onZoomRatioChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    val primary = Color(0xFF984800); val muted = Color(0xFFBD813A); val accent = Color(0xFFE8B473); val border = Color(0xFFF2B97A); val cardColor = Color(0xFFFFFEF7)
    Column(modifier = modifier.fillMaxWidth().height(maxOf(74.dp, 148.dp * designDp)).testTag("settings_camera_zoom_card").clip(RoundedCornerShape(15.dp * designDp)).background(cardColor).border(1.dp, border, RoundedCornerShape(15.dp * designDp)).padding(start = maxOf(12.dp, 24.dp * designDp), end = maxOf(12.dp, 24.dp * designDp), top = maxOf(10.dp, 24.dp * designDp))) {
        Text(text = "摄像头放大倍率", color = primary, fontSize = (designDp * 32f).coerceIn(18f, 26f).sp, fontWeight = FontWeight.Bold)
        // With steps = 19 the slider offers 21 evenly spaced values, (max − min) / 20 apart. Tick
        // colors are transparent so the track reads as one bar. Locale.US keeps a dot as the
        // decimal mark in the thumb label on any device locale.
        Slider(value = zoomRatio, onValueChange = onZoomRatioChange, valueRange = DevicePreferences.MIN_CAMERA_ZOOM..DevicePreferences.MAX_CAMERA_ZOOM, steps = 19, modifier = Modifier.fillMaxWidth().height(maxOf(32.dp, 48.dp * designDp)).testTag("settings_camera_zoom_slider"), colors = SliderDefaults.colors(activeTrackColor = accent, activeTickColor = Color.Transparent, inactiveTrackColor = accent, inactiveTickColor = Color.Transparent), thumb = { Box(modifier = Modifier.width(maxOf(40.dp, 80.dp * designDp)).height(maxOf(24.dp, 33.dp * designDp)).clip(RoundedCornerShape(10.dp * designDp)).background(muted), contentAlignment = Alignment.Center) { Text(text = String.format(Locale.US, "%.1f", zoomRatio), color = Color.White, fontSize = (designDp * 24f).coerceAtLeast(14f).sp) } })
    }
}
