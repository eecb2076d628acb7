package cn.cydania.medical.ui.diagnosis

import androidx.camera.core.CameraSelector
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CaptureGold = Color(0xFFA16A2B)
private val CaptureBackgroundBottom = Color(0xFFFFE6C9)

// Capture controls: the gallery button, the shutter with its press animation, and the lens
// switch, each placed at an absolute offset scaled from design coordinates.
@Composable
private fun CaptureControls(
    controller: DiagnosisCameraController,
    onSelectPhoto: () -> Unit,
    onCapture: () -> Unit,
    onSwitchLens: () -> Unit,
    captureInteractionLocked: Boolean,
    cameraControlsLocked: Boolean,
    scale: Float,
    toDp: (Float) -> Dp,
    verticalOffset: Dp,
    pictureActionsEnabled: Boolean,
) {
    val canSwitchLens by controller.canSwitchLens.collectAsState()
    val lensFacing by controller.lensFacing.collectAsState()
    // The gallery button is sized in design units but kept to at least 48dp. For example, at scale
    // 0.5, 64 × 0.5 = 32, which is raised to 48.
    val controlSize = (64f * scale).coerceAtLeast(48f)

    if (pictureActionsEnabled) {
        // Subtracting half the size keeps the button centered on design point (107, 1447) even
        // when the size is raised to the minimum.
        Box(
            modifier = Modifier
                .offset(
                    x = (107f * scale - controlSize / 2).dp,
                    y = (1447f * scale - controlSize / 2).dp + verticalOffset
                )
                .size(controlSize.dp)
                .semantics {
                    contentDescription = "选择图片"
                    // The gallery button follows captureInteractionLocked, while the shutter and
                    // lens switch follow cameraControlsLocked.
                    if (captureInteractionLocked) disabled()
                }
                .clickable(
                    enabled = !captureInteractionLocked,
                    role = Role.Button,
                    onClick = onSelectPhoto
                ),
            contentAlignment = Alignment.Center
        ) {
            GalleryVector(
                enabled = !captureInteractionLocked,
                modifier = Modifier
                    .size(toDp(60f))
                    .testTag("diagnosis_gallery_visual")
            )
        }
    }

    val shutterVisualSize = toDp(120f)
    // This is the same source passed to clickable with no indication, so the scale and color
    // change are the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // A press that began before the lock may still read as pressed, so the shrink and darker
    // colors follow only presses while the controls are unlocked.
    val effectivePressed = pressed && !cameraControlsLocked
    val shutterScale by animateFloatAsState(
        targetValue = if (effectivePressed) 0.92f else 1f,
        animationSpec = tween(120),
        label = "shutterPressScale"
    )
    val outerColors = if (effectivePressed) {
        listOf(Color(0xFFB7782F), Color(0xFF9C692B))
    } else {
        listOf(Color(0xFFD79644), Color(0xFFBD843D))
    }
    // The touch target never drops below 48.dp; the visual keeps its own size and stays centered
    // inside it.
    val shutterSize = maxOf(shutterVisualSize, 48.dp)
    Box(
        modifier = Modifier
            .offset(
                x = toDp(375.5f) - shutterSize / 2,
                y = toDp(1445f) - shutterSize / 2 + verticalOffset
            )
            .size(shutterSize)
            .testTag("diagnosis_shutter")
            .semantics {
                contentDescription = "拍照"
                if (cameraControlsLocked) disabled()
            }
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = !cameraControlsLocked,
                role = Role.Button,
                onClick = onCapture
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(
            modifier = Modifier
                .size(shutterVisualSize)
                .scale(shutterScale)
                .testTag("diagnosis_shutter_visual")
        ) {
            // Only the gradient layers fade when locked. The light band stays opaque.
            val alpha = if (cameraControlsLocked) 0.45f else 1f
            drawCircle(
                brush = Brush.verticalGradient(outerColors),
                alpha = alpha
            )
            // The rings are drawn from the outside in. On a 100px canvas, the gradient disc has
            // radius 50, the light band 43.3 and the inner gradient 38.7. This leaves a 6.7px
            // gradient ring and a 4.6px light gap.
            drawCircle(CaptureBackgroundBottom, radius = size.minDimension * 0.433f)
            drawCircle(
                brush = Brush.verticalGradient(outerColors),
                radius = size.minDimension * 0.387f,
                alpha = alpha
            )
        }
    }
    Text(
        text = "拍照",
        color = CaptureGold,
        fontSize = (28f * scale).coerceAtLeast(14f).sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.offset(
            x = toDp(347f),
            y = toDp(1530f) + verticalOffset
        )
    )

    // The lens switch appears only when picture actions are enabled and the controller reports a
    // second lens.
    if (pictureActionsEnabled && canSwitchLens) {
        val switchSize = (68f * scale).coerceAtLeast(48f)
        Box(
            modifier = Modifier
                .offset(
                    x = (641f * scale - switchSize / 2).dp,
                    y = (1447f * scale - switchSize / 2).dp + verticalOffset
                )
                .size(switchSize.dp)
                .semantics {
                    // The description names the lens a tap switches to, not the current one.
                    contentDescription =
                        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                            "切换到前置摄像头"
                        } else {
                            "切换到后置摄像头"
                        }
                    if (cameraControlsLocked) disabled()
                }
                .clickable(
                    enabled = !cameraControlsLocked,
                    role = Role.Button,
                    onClick = onSwitchLens
                ),
            contentAlignment = Alignment.Center
        ) {
            SwitchCameraVector(
                enabled = !cameraControlsLocked,
                modifier = Modifier
                    .size(toDp(64f), toDp(60f))
                    .testTag("diagnosis_switch_visual")
            )
        }
    }
}
