package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.cydania.medical.R
import cn.cydania.medical.ui.reports.PersonalReportsHeader

/*
 * Capture screen. Portrait geometry is derived from a 750 x 1624 design canvas; windows wider
 * than they are tall switch to a two-pane layout with the step rail under the camera stage.
 */

private val CaptureBackgroundTop = Color(0xFFE8B473)
private val CaptureBackgroundBottom = Color(0xFFFFE6C9)

@Composable
internal fun DiagnosisCameraScreen(
    state: DiagnosisSessionState,
    globalMode: Boolean,
    onAction: (DiagnosisAction) -> Unit,
    onStartSegment: () -> Unit,
    onBack: () -> Unit,
    navigationLocked: Boolean,
    controller: DiagnosisCameraController,
    permissionController: DiagnosisCameraPermissionController,
    gender: DiagnosisGender?,
    onCapture: () -> Unit,
    onToggleTorch: () -> Boolean,
    onPickPhoto: () -> Unit,
    captureInProgress: Boolean,
    torchAvailable: Boolean,
    isDemoBuild: Boolean,
) {
    val permissionStatus by permissionController.status.collectAsState()
    val bindingState by controller.bindingState.collectAsState()
    var torchEnabled by remember { mutableStateOf(false) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(CaptureBackgroundTop, CaptureBackgroundBottom),
                ),
            ),
    ) {
        if (maxWidth > maxHeight) {
            // currentStep must be a valid index into steps. Both layouts index it directly.
            val currentStep = state.steps[state.currentStep]
            // The scale is the landscape height over a 1200 reference, never below 0.55. At 960dp
            // it is 0.8. At 600dp it would be 0.5, so it is raised to 0.55.
            val canvasScale = (maxHeight.value / 1200f).coerceAtLeast(0.55f)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("diagnosis_landscape_canvas"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Back is ignored while navigation is locked. Both size converters apply the same
                // canvas scale.
                PersonalReportsHeader(
                    { if (!navigationLocked) onBack() },
                    { value -> (value * canvasScale).dp },
                    { value -> (value * canvasScale).dp },
                    canvasScale,
                    "全息诊断",
                    "返回分诊台",
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Passes its own constraints scope, so the stage sizes to this pane rather
                        // than the window.
                        BoxWithConstraints(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        ) {
                            DiagnosisCaptureStage(
                                state = state,
                                currentStep = currentStep,
                                controller = controller,
                                permissionStatus = permissionStatus,
                                permissionController = permissionController,
                                globalMode = globalMode,
                                onAction = onAction,
                                onStartSegment = onStartSegment,
                                bindingState = bindingState,
                                stageScope = this,
                            )
                        }
                        // The rail sits under the stage at a fixed 56dp height. Selection is
                        // disabled in global mode.
                        DiagnosisStepRail(
                            state = state,
                            scale = canvasScale,
                            isPortrait = true,
                            onSelect = { target -> onAction(DiagnosisAction.SelectStep(target)) },
                            enabled = !globalMode,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                        )
                    }
                    BoxWithConstraints(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    ) {
                        DiagnosisGuidancePane(
                            state = state,
                            onAction = onAction,
                            currentStep = currentStep,
                            gender = gender,
                            controller = controller,
                            onCapture = onCapture,
                            onToggleTorch = { torchEnabled = onToggleTorch() },
                            onPickPhoto = onPickPhoto,
                            captureInProgress = captureInProgress,
                            torchAvailable = torchAvailable,
                            isDemoBuild = isDemoBuild,
                            guidanceScope = this,
                        )
                    }
                }
            }
            // This leaves the outer lambda, so the portrait canvas below is never composed in
            // landscape.
            return@BoxWithConstraints
        }
        // One design unit at this scale. A 375dp-wide window gives 0.5, so 750 design units fill
        // the width.
        val mediumHandoffScale = maxWidth.value / 750f
        // This is the width in pixels, from constraints, not in dp. The pager gesture receives
        // pixels.
        val mediumHandoffMaxWidth = constraints.maxWidth.toFloat()

        // Converts a length on the 750-wide design canvas into the current window's dp.
        fun scaled(value: Float): Dp = (value * mediumHandoffScale).dp

        // This is compressed mode. It applies when the full 1624-high design, scaled to the window
        // width, is taller than the window. At 375dp wide the design needs 812dp, so a 700dp-high
        // window compresses.
        val mediumHandoffEnabled = scaled(1624f) > maxHeight
        val mediumHandoffGap = scaled(10f)
        // In compressed mode the canvas is clipped to the window height. Otherwise it keeps the
        // full scaled design height and may extend below the window.
        val mediumHandoffDesignHeight = if (mediumHandoffEnabled) maxHeight else scaled(1624f)
        // The header is never shorter than 76dp, whatever the scale.
        val mediumHandoffHeaderHeight = maxOf(
            76.dp,
            if (mediumHandoffEnabled) scaled(120f) else scaled(143f),
        )
        val mediumHandoffStageTop = 56.dp
        // The part of the header that reaches below the fixed 56dp stage top. At scale 0.5 the
        // header is max(76, 71.5) = 76dp, so the overflow is 20dp. The uncompressed positions
        // below move up by this amount.
        val mediumHandoffHeaderOverflow = mediumHandoffHeaderHeight - mediumHandoffStageTop
        val mediumHandoffStageHeight: Dp
        val mediumHandoffRailTop: Dp
        val mediumHandoffGuidanceTop: Dp
        val mediumHandoffActionTop: Dp
        if (mediumHandoffEnabled) {
            // The design does not fit: shrink the stage so rail, guidance card and controls stay visible.
            val cardHeight = scaled(181f)
            val actionHeight = scaled(175f)
            // The 48dp is the rail height, matching the 48dp added for the rail in the guidance
            // top below. The three gaps are stage to rail, rail to guidance and guidance to
            // controls. At scale 0.5 in a 700dp window: 700 - 76 - 48 - 90.5 - 87.5 - 15 = 383dp.
            // The stage never drops below 120dp, so very short windows push the controls off the
            // canvas.
            mediumHandoffStageHeight = maxOf(
                120.dp,
                maxHeight -
                    mediumHandoffHeaderHeight -
                    48.dp -
                    cardHeight -
                    actionHeight -
                    3f * mediumHandoffGap,
            )
            // Compressed stacking, using the scale 0.5 example: rail at 56 + 383 + 5 = 444dp,
            // guidance at 497dp, controls at 592.5dp.
            mediumHandoffRailTop = mediumHandoffStageTop + mediumHandoffStageHeight + mediumHandoffGap
            mediumHandoffGuidanceTop = mediumHandoffRailTop + 48.dp + mediumHandoffGap
            mediumHandoffActionTop = mediumHandoffGuidanceTop + cardHeight + mediumHandoffGap
        } else {
            mediumHandoffStageHeight = scaled(900f)
            // Design positions are converted and then raised by the header overflow. The rail is
            // also lifted a fixed 24dp.
            mediumHandoffRailTop = scaled(1103f) - 24.dp - mediumHandoffHeaderOverflow
            mediumHandoffGuidanceTop = scaled(1163.5f) - mediumHandoffHeaderOverflow
            mediumHandoffActionTop = scaled(1385f) - mediumHandoffHeaderOverflow
        }
        // This is the shift of the controls from their design position at 1385. In the
        // uncompressed branch it is exactly minus the header overflow.
        val mediumHandoffActionOffset = mediumHandoffActionTop - scaled(1385f)
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .size(scaled(750f), mediumHandoffDesignHeight)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(CaptureBackgroundTop, CaptureBackgroundBottom),
                    ),
                )
                .testTag("diagnosis_design_canvas"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The texture follows the guidance card: its top is 7.5 design units above the card,
            // in both modes.
            Image(
                painterResource(R.drawable.diagnosis_capture_texture),
                contentDescription = null,
                modifier = Modifier
                    .offset(y = mediumHandoffGuidanceTop - scaled(7.5f))
                    .size(scaled(750f), scaled(468f))
                    .testTag("diagnosis_background_texture"),
                contentScale = ContentScale.FillBounds,
            )
            Image(
                painterResource(R.drawable.diagnosis_capture_medicine),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = scaled(202f))
                    .size(scaled(548f), scaled(530f))
                    .testTag("diagnosis_background_medicine"),
                contentScale = ContentScale.FillBounds,
            )

            DiagnosisHeader(mediumHandoffScale, ::scaled, !navigationLocked, onBack)
            // The photo preview takes priority over the camera. It requires a photo URI for the
            // current step; a missing one throws NullPointerException.
            if (state.isPhotoPreview) {
                DiagnosisPhotoPreview(
                    state.photoUris[state.currentStep]!!,
                    Modifier
                        .offset(scaled(24f), mediumHandoffStageTop)
                        .size(scaled(700f), mediumHandoffStageHeight)
                        .clip(RoundedCornerShape(scaled(24f))),
                )
            } else if (permissionStatus == DiagnosisCameraPermissionStatus.GRANTED) {
                CameraViewport(
                    state.steps[state.currentStep],
                    controller,
                    scaled(24f),
                    bindingState,
                    controller::cycleCamera,
                    Modifier
                        .offset(scaled(24f), mediumHandoffStageTop)
                        .size(scaled(700f), mediumHandoffStageHeight),
                )
            } else {
                PermissionPanel(
                    permissionStatus,
                    mediumHandoffScale,
                    { permissionController.handle(permissionStatus) },
                    Modifier
                        .offset(scaled(24f), mediumHandoffStageTop)
                        .size(scaled(700f), mediumHandoffStageHeight),
                )
            }
            // The rail draws above the stage and the background images. Its portrait flag follows
            // compressed mode, not the window orientation.
            DiagnosisStepRail(
                state = state,
                scale = mediumHandoffScale,
                isPortrait = mediumHandoffEnabled,
                onSelect = { target -> onAction(DiagnosisAction.SelectStep(target)) },
                enabled = !globalMode,
                modifier = Modifier
                    .offset(y = mediumHandoffRailTop)
                    .fillMaxWidth()
                    .zIndex(3f),
            )
            DiagnosisGuidanceCard(
                step = state.steps[state.currentStep],
                scale = mediumHandoffScale,
                modifier = Modifier
                    .offset(scaled(24.5f), mediumHandoffGuidanceTop)
                    .size(scaled(699f), scaled(181f)),
                gender = gender,
            )
            if (state.isPhotoPreview) {
                DiagnosisPreviewActions(
                    state = state,
                    onAction = onAction,
                    modifier = Modifier
                        .offset(y = mediumHandoffActionTop)
                        .fillMaxWidth(),
                )
            } else {
                CaptureControls(
                    controller,
                    onCapture,
                    { torchEnabled = onToggleTorch() },
                    onPickPhoto,
                    captureInProgress,
                    torchAvailable,
                    mediumHandoffScale,
                    ::scaled,
                    mediumHandoffActionOffset,
                    isDemoBuild,
                )
            }
            // Tapping the error clears it. At scale 0.5 the size would be 11sp, so it is held at
            // the 12sp floor.
            state.captureError?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = -scaled(12f))
                        .clickable { onAction(DiagnosisAction.ClearCaptureError) },
                    color = Color(0xFF8D1D18),
                    fontSize = (22f * mediumHandoffScale).coerceAtLeast(12f).sp,
                )
            }
        }
        // Paging is only offered over a photo preview or a ready camera.
        if (state.isPhotoPreview ||
            (permissionStatus == DiagnosisCameraPermissionStatus.GRANTED &&
                bindingState == DiagnosisCameraBindingState.Ready)
        ) {
            // This sits outside the design canvas but lines up with the stage band, because both
            // are top-aligned at 56dp. It spans the full window width.
            DiagnosisPagerGesture(
                state,
                mediumHandoffMaxWidth,
                globalMode,
                onAction,
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = mediumHandoffStageTop)
                    .fillMaxWidth()
                    .height(mediumHandoffStageHeight)
                    .testTag("diagnosis_pager"),
                onStartSegment,
            )
        }
    }
}
