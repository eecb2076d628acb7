package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.abs

@Composable
fun DiagnosisCameraScreen(
    sessionState: DiagnosisSessionState,
    controller: DiagnosisSessionController,
    modifier: Modifier = Modifier,
    canvasAspectRatio: Float = 3f / 4f,
    cameraController: DiagnosisCameraController = remember { PreviewDiagnosisCameraController() },
    permissionController: DiagnosisCameraPermissionController = remember {
        PreviewDiagnosisCameraPermissionController()
    },
    onExit: () -> Unit
) {
    val permissionStatus by permissionController.status.collectAsStateWithLifecycle()
    val cameraBindingState by
        cameraController.bindingState.collectAsStateWithLifecycle(DiagnosisCameraBindingState.Idle)
    var isResetting by remember { mutableStateOf(false) }
    // Shows the photo preview, the live viewport or the permission panel for one step, with the
    // pager gesture layer on top once a preview or a ready viewport is visible.
    val cameraBoxContent: @Composable (DiagnosisStep) -> Unit = { step ->
        BoxWithConstraints(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .testTag(DIAGNOSIS_CAMERA_BOX_TEST_TAG)
        ) {
            // One pager page spans the box width, so the box width in pixels is the swipe
            // boundary.
            val pagerBoundaryPx = with(LocalDensity.current) { maxWidth.toPx() }
            if (sessionState.isPhotoPreview) {
                DiagnosisPhotoPreview(
                    uri = sessionState.photoUris[sessionState.currentStep]!!,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp))
                )
            } else if (permissionStatus == DiagnosisCameraPermissionStatus.GRANTED) {
                CameraViewport(
                    step = step,
                    cameraController = cameraController,
                    hardBoundary = 16.dp,
                    bindingState = cameraBindingState,
                    onRetry = remember(cameraController) { cameraController::clearError },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                PermissionPanel(
                    status = permissionStatus,
                    hardBoundary = 0.65f,
                    onRequest = {
                        if (permissionStatus == DiagnosisCameraPermissionStatus.PERMANENTLY_DENIED) {
                            permissionController.openAppSettings()
                        } else {
                            permissionController.request()
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }

            val viewportReady =
                !sessionState.isPhotoPreview &&
                    permissionStatus == DiagnosisCameraPermissionStatus.GRANTED &&
                    cameraBindingState == DiagnosisCameraBindingState.Ready
            // No gesture layer is placed over the permission panel or over a viewport that is not
            // yet Ready.
            if (sessionState.isPhotoPreview || viewportReady) {
                DiagnosisPagerGesture(
                    state = sessionState,
                    boundaryPx = pagerBoundaryPx,
                    enabled = sessionState.erasingStep == null,
                    onPageSelected = controller::selectPage,
                    modifier = Modifier.fillMaxSize().testTag("diagnosis_pager"),
                    onSwipeFinished = { isResetting = false }
                )
            }
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val maxHeightPx = with(androidx.compose.ui.platform.LocalDensity.current) { maxHeight.toPx() }
        val isLandscape = this.maxWidth > this.maxHeight
        // A zero height would divide by zero, so the canvas ratio stands in for the available
        // ratio.
        val availableRatio =
            if (this.maxHeight == 0.dp) canvasAspectRatio else maxWidth / maxHeight
        // Three boxes fit side by side only when the screen is at least as wide as the triptych
        // ratio; the epsilon lets a ratio that is equal apart from rounding still count.
        val isSafeLandscape =
            isLandscape &&
                (
                    availableRatio > DIAGNOSIS_TRIPTYCH_ASPECT_RATIO ||
                        abs(availableRatio - DIAGNOSIS_TRIPTYCH_ASPECT_RATIO) <= DIAGNOSIS_TRIPTYCH_ASPECT_RATIO_EPSILON
                )
        val internalMaxHeight = if (isSafeLandscape) maxHeight else maxHeight
        
        val internalModifier = Modifier
            .testTag(DIAGNOSIS_CAMERA_SCREEN_TEST_TAG)
            .widthIn(max = minOf(DIAGNOSIS_CAMERA_SCREEN_MAX_WIDTH, internalMaxHeight * 3f))
            .heightIn(max = internalMaxHeight)
            .aspectRatio(canvasAspectRatio)
        if (isSafeLandscape) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = internalModifier
            ) {
                cameraBoxContent(DiagnosisStep.BULBAR)
                cameraBoxContent(DiagnosisStep.TONGUE)
                cameraBoxContent(DiagnosisStep.EAR)
            }
        } else {
            DiagnosisPager(
                state = sessionState,
                modifier = internalModifier,
                cameraContent = cameraBoxContent
            )
        }
        // The tab row is only needed in pager mode; the triptych shows all three steps at once.
        if (!isSafeLandscape) {
            DiagnosisSingleTabRow(
                state = sessionState,
                step = sessionState.currentStep,
                hardBoundary = maxHeight,
                onExit = onExit
            )
        }
    }
}
