package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.unit.Dp
import cn.cydania.medical.ui.MedicalTopAppBar

private val CaptureGold = Color(0xFFA16A2B)

@Composable
private fun GalleryVector(enabled: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        // The icon is laid out on a 60-unit grid scaled to the canvas width.
        val unit = size.width / 60f
        // Disabled icons are dimmed to 42% alpha, not hidden, so the layout and hit area stay the
        // same.
        val color = CaptureGold.copy(alpha = if (enabled) 1f else 0.42f)
        val strokeWidth = 4.5f * unit
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val frameTop = Path().apply {
            moveTo(7.5f * unit, 14.5f * unit)
            lineTo(7.5f * unit, 6.35f * unit)
            quadraticTo(7.5f * unit, 2.5f * unit, 11.1f * unit, 2.5f * unit)
            lineTo(48.9f * unit, 2.5f * unit)
            quadraticTo(52.5f * unit, 2.5f * unit, 52.5f * unit, 6.35f * unit)
            lineTo(52.5f * unit, 14.5f * unit)
        }
        // The open top ends at y = 14.5, where the rectangle's top edge begins, so the two shapes
        // join.
        drawPath(frameTop, color, style = stroke)
        // Plain stroke without round joins, so the frame's corners stay square.
        drawRect(
            color,
            topLeft = Offset(1.5f * unit, 14.5f * unit),
            size = Size(57f * unit, 39f * unit),
            style = Stroke(width = strokeWidth),
        )
        // Uses the default fill style, so this is a solid dot of radius 4.5 units, the same as the
        // stroke width.
        drawCircle(color, radius = strokeWidth, center = Offset(13.5f * unit, 26.5f * unit))
        val mountains = Path().apply {
            moveTo(2.35f * unit, 52.58f * unit)
            lineTo(16.5f * unit, 37f * unit)
            lineTo(24f * unit, 43f * unit)
            lineTo(33f * unit, 32.5f * unit)
            lineTo(57.6f * unit, 52.58f * unit)
        }
        drawPath(mountains, color, style = stroke)
    }
}

@Composable
private fun SwitchCameraVector(enabled: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        // The icon is laid out on a 64-unit grid scaled to the canvas width.
        val unit = size.width / 64f
        val color = CaptureGold.copy(alpha = if (enabled) 1f else 0.42f)
        val strokeWidth = 4.5f * unit
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val bodyTop = Path().apply {
            moveTo(18.5f * unit, 11f * unit)
            lineTo(23f * unit, 2f * unit)
            lineTo(41f * unit, 2f * unit)
            lineTo(45.5f * unit, 11f * unit)
        }
        // Ends at y = 11, the rounded body's top edge, so the bump and the body share one line.
        drawPath(bodyTop, color, style = stroke)
        drawRoundRect(
            color,
            topLeft = Offset(2f * unit, 11f * unit),
            size = Size(60f * unit, 45f * unit),
            cornerRadius = CornerRadius(strokeWidth, strokeWidth),
            style = stroke,
        )
        // Two curved arrows forming the rotation symbol.
        val arrows = Path().apply {
            moveTo(44f * unit, 21.5f * unit)
            lineTo(44f * unit, 33.5f * unit)
            moveTo(20f * unit, 33.5f * unit)
            lineTo(20f * unit, 45.5f * unit)
            // Restarts at the shaft's top so the arc branches from it rather than continuing from
            // the shaft's lower end at 45.5.
            moveTo(20f * unit, 33.5f * unit)
            // Quarter arc of radius 12 centred at (32, 33.5). The control offset 6.63 is about
            // 0.552 × 12, the usual cubic fit to a circle.
            cubicTo(20f * unit, 40.13f * unit, 25.37f * unit, 45.5f * unit, 32f * unit, 45.5f * unit)
            cubicTo(33.59f * unit, 45.5f * unit, 35.11f * unit, 45.19f * unit, 36.5f * unit, 44.63f * unit)
            moveTo(44f * unit, 33.5f * unit)
            cubicTo(44f * unit, 26.87f * unit, 38.63f * unit, 21.5f * unit, 32f * unit, 21.5f * unit)
            cubicTo(30.41f * unit, 21.5f * unit, 28.89f * unit, 21.81f * unit, 27.5f * unit, 22.37f * unit)
        }
        drawPath(arrows, color, style = stroke)
    }
}

@Composable
private fun DiagnosisHeader(
    scale: Float,
    s: (Float) -> Dp,
    enabled: Boolean,
    onBackClick: () -> Unit,
) {
    val backModifier = Modifier.testTag("diagnosis_header_back")
    MedicalTopAppBar(
        title = "全息诊断",
        onBackClick = onBackClick,
        titleModifier = Modifier.testTag("diagnosis_header_title"),
        enabled = enabled,
        backButtonModifier = backModifier,
        showBackButton = true,
    )
}

/**
 * Camera index 1 announces a switch to the front camera; any other index announces the rear
 * camera.
 */
private fun captureControlsDescription(
    disabled: Boolean,
    currentCameraIndex: State<Int>,
    property: SemanticsPropertyReceiver,
) {
    property.contentDescription = if (currentCameraIndex.value == 1) "切换至前置摄像头" else "切换至后置摄像头"
    if (disabled) {
        property.disabled()
    }
}
