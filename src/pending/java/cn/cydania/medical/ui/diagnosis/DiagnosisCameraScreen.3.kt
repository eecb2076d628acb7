package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val CaptureGold = Color(0xFFA16A2B)
private val CaptureInk = Color(0xFF1A2625)

@Composable
fun DiagnosisCameraScreen(
    state: DiagnosisSessionState,
    onAction: (DiagnosisAction) -> Unit,
    cameraController: DiagnosisCameraController? = null,
    permissionController: DiagnosisCameraPermissionController? = null,
) {
    val step = state.currentStep
    val controller = cameraController ?: rememberDiagnosisCameraController()
    val permission = permissionController ?: rememberDiagnosisCameraPermissionController()
    val status by permission.status
    val scope = rememberCoroutineScope()
    val zoom = remember { DiagnosisCameraZoom() }
    val flashOn = remember { mutableStateOf(false) }
    val camera by controller.camera
    val locked = state.isSavingPhoto || state.isAnalyzing
    var captureFootprintBytes by remember { mutableStateOf(diagnosisCaptureFootprintBytes()) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Re-reads the capture footprint on every resume. The observer is removed on dispose and when
    // the lifecycle owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                captureFootprintBytes = diagnosisCaptureFootprintBytes()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    fun switchCamera() {
        // Zoom is reset before switching so the new lens starts unzoomed.
        zoom.reset()
        controller.switchCamera()
    }

    fun readFlash(): Boolean = controller.toggleTorch(flashOn.value)

    fun capture() = scope.launch {
        // Capture runs only on the back lens; on any other lens the tap does nothing.
        if (controller.selectedCamera != DiagnosisCameraLens.BACK) return@launch
        controller.capture()?.let {
            onAction(DiagnosisAction.SavePhotoBytes(it.bytes, it.fileExtension))
            // Re-measure after saving so the storage display includes the new photo.
            captureFootprintBytes = diagnosisCaptureFootprintBytes()
        }
    }

    // Each new step starts with zoom reset and the flash flag off.
    LaunchedEffect(step) {
        zoom.reset()
        flashOn.value = false
    }
    // Zoom is reset once saving or analysis begins.
    LaunchedEffect(locked) {
        if (locked) {
            zoom.reset()
        }
    }
    // Clears the post-capture status 3 s after it appears. A new capture changes the footprint
    // key, which cancels the pending delay and restarts the countdown.
    LaunchedEffect(usesPostCaptureStatus(state), captureFootprintBytes) {
        delay(3_000)
        if (usesPostCaptureStatus(state)) {
            onAction(DiagnosisAction.ClearCaptureStatus)
        }
    }

    // The effects above are declared before this return, so they still run when the photo step is
    // not active.
    if (!state.isPhotoStep) {
        CompactCameraUnavailable(stringResource(Res.string.diagnosis_open_camera_first))
        return
    }
    val cameraPermissionRequiredMessage = stringResource(Res.string.diagnosis_camera_permission_required_message)
    val flashUnavailableMessage = stringResource(Res.string.diagnosis_flash_unavailable)
    val activeCamera = camera
    var controlState by remember { mutableStateOf(DiagnosisCameraFrameState.RUNNING) }
    // Restarts whenever the session or lens changes, so a switch begins again as RUNNING with no
    // baseline. Polls every 1.5 s; seven polls in a row with an unchanged frame timestamp (about
    // 10.5 s) mark the preview STALLED.
    LaunchedEffect(controller.session, controller.selectedCamera) {
        controlState = DiagnosisCameraFrameState.RUNNING
        var lastFrameTimestamp: Long? = null
        var unchangedTicks = 0
        while (true) {
            delay(1_500)
            val timestamp = controller.session.lastFrameTimestampMillis
            when {
                // No timestamp yet is treated as running and clears any baseline, so a stall is
                // never reported before frames arrive.
                timestamp == null -> {
                    lastFrameTimestamp = null
                    unchangedTicks = 0
                    controlState = DiagnosisCameraFrameState.RUNNING
                }

                // The first non-null timestamp only sets the baseline; it is not counted as
                // unchanged.
                lastFrameTimestamp == null -> lastFrameTimestamp = timestamp
                timestamp != lastFrameTimestamp -> {
                    lastFrameTimestamp = timestamp
                    unchangedTicks = 0
                    controlState = DiagnosisCameraFrameState.RUNNING
                }

                // The counter is bumped inside the condition, so every unchanged poll counts even
                // before the threshold is reached.
                ++unchangedTicks >= 7 -> controlState = DiagnosisCameraFrameState.STALLED
            }
        }
    }
    CompactCameraLayout(
        state = step,
        storage = diagnosisStorageState(state, captureFootprintBytes),
        status = diagnosisCaptureStatus(state),
        onDismissStatus = { onAction(DiagnosisAction.ClearCaptureStatus) },
        preview = { previewModifier ->
            DiagnosisCameraPreview(
                controller = controller,
                activeCamera = activeCamera.activeLens,
                modifier = previewModifier,
            )
        },
        controls = { isLandscape ->
            // Scale of the 750 x 600 design canvas to the available space.
            val min = minOf(maxWidth.value / 750f, maxHeight.value / 600f)

            fun controlSize(value: Float): Dp = Dp(value * min)

            Column(Modifier.fillMaxSize()) {
                Column(
                    Modifier.fillMaxWidth().weight(1f).testTag("diagnosis_guidance_card"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "${step.displayName}拍摄示意图",
                        color = CaptureInk,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Image(
                        painterResource(diagnosisGuideDrawable(step, state.session.gender)),
                        "${step.displayName}拍摄示意图",
                        modifier = Modifier.fillMaxWidth(.75f).weight(1f).padding(Dp(16f))
                            .testTag("diagnosis_guidance_thumbnail"),
                        contentScale = ContentScale.Fit,
                    )
                    Text(step.guidance, color = CaptureGold, fontSize = 13.sp)
                }

                if (state.isPhotoPreview) {
                    DiagnosisPreviewActions(state, onAction, Modifier.fillMaxWidth())
                }

                // The width is 750 design units and the height is at least 96 dp. With a scale of
                // 0.4 this gives 300 dp × max(96, 76) = 96 dp.
                Box(
                    Modifier.align(Alignment.CenterHorizontally).size(
                        controlSize(750f),
                        maxOf(Dp(96f), controlSize(190f)),
                    ).testTag("diagnosis_landscape_controls"),
                ) {
                    // The flag takes whatever toggleTorch returns, so it follows the controller's
                    // result rather than simply flipping.
                    val toggleFlash = remember(flashOn, ::readFlash) {
                        {
                            flashOn.value = readFlash()
                        }
                    }
                    val offset = remember(min) { ::controlSize }
                    CaptureControls(
                        controller,
                        ::capture,
                        toggleFlash,
                        ::switchCamera,
                        controller.canToggleTorch,
                        false,
                        min,
                        offset,
                        -controlSize(1385f),
                        isLandscape,
                    )
                }
                state.captureError?.let { msg ->
                    Text(
                        msg,
                        modifier = Modifier.clickable { onAction(DiagnosisAction.ClearCaptureError) },
                        color = Color(0xFF8D1D18),
                        fontSize = 12.sp,
                    )
                }
            }
        },
    )
}

/**
 * A permanently denied permission can no longer be requested, so the action opens app settings
 * instead.
 */
private fun diagnosisCameraPermissionAction(
    permission: DiagnosisCameraPermissionController,
    status: State<DiagnosisCameraPermissionStatus>,
) {
    if (status.value == DiagnosisCameraPermissionStatus.PERMANENTLY_DENIED) {
        permission.openAppSettings()
    } else {
        permission.request()
    }
}
