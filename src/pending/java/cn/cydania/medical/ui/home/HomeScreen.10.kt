package cn.cydania.medical.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

// Two decorative icon composables (a heart for diagnosis and a scroll for reports)
// that draw their shapes on a canvas.

private val NavigationInk = Color(0xFF984800)

/**
 * Every coordinate is a fraction of the canvas width or height, so a non-square modifier stretches
 * the heart instead of keeping its proportions.
 */
@Composable
private fun DiagnosisHeartIcon(modifier: Modifier = Modifier) {
    androidx.compose.foundation.Canvas(modifier = modifier) {
        // Line width scales with the shorter side. For example, a 48×48 canvas gives a 2.4 px
        // stroke, and 96×48 also gives 2.4 px.
        val stroke = androidx.compose.ui.graphics.drawscope.Stroke(
            width = size.minDimension * 0.05f,
        )
        // Two lobes meet in a notch at (0.50, 0.24). The path is never closed, so the outline
        // stops at (0.86, 0.68) and leaves the lower right open.
        val heart = androidx.compose.ui.graphics.Path().apply {
            moveTo(size.width * 0.50f, size.height * 0.94f)
            cubicTo(
                size.width * 0.30f,
                size.height * 0.86f,
                size.width * 0.02f,
                size.height * 0.60f,
                size.width * 0.02f,
                size.height * 0.34f,
            )
            cubicTo(
                size.width * 0.02f,
                size.height * 0.04f,
                size.width * 0.38f,
                size.height * 0.02f,
                size.width * 0.50f,
                size.height * 0.24f,
            )
            cubicTo(
                size.width * 0.62f,
                size.height * 0.02f,
                size.width * 0.98f,
                size.height * 0.04f,
                size.width * 0.98f,
                size.height * 0.34f,
            )
            cubicTo(
                size.width * 0.98f,
                size.height * 0.46f,
                size.width * 0.93f,
                size.height * 0.58f,
                size.width * 0.86f,
                size.height * 0.68f,
            )
        }
        drawPath(heart, NavigationInk, style = stroke)
        // Flat baseline at 0.60 with a rise to 0.50 and a drop to 0.70. It ends at x 0.98, the
        // heart's widest point.
        val pulse = androidx.compose.ui.graphics.Path().apply {
            moveTo(size.width * 0.56f, size.height * 0.60f)
            lineTo(size.width * 0.66f, size.height * 0.60f)
            lineTo(size.width * 0.73f, size.height * 0.50f)
            lineTo(size.width * 0.81f, size.height * 0.70f)
            lineTo(size.width * 0.89f, size.height * 0.60f)
            lineTo(size.width * 0.98f, size.height * 0.60f)
        }
        drawPath(pulse, NavigationInk, style = stroke)
    }
}

@Composable
private fun ReportScrollIcon(modifier: Modifier = Modifier) {
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val stroke = androidx.compose.ui.graphics.drawscope.Stroke(
            width = size.minDimension * 0.05f,
        )
        // The side control points at 0.14 and 0.86 bow both long edges inward, and the corner
        // curves hint at rolled ends.
        val scroll = androidx.compose.ui.graphics.Path().apply {
            moveTo(size.width * 0.10f, size.height * 0.08f)
            quadraticTo(
                size.width * 0.02f,
                size.height * 0.08f,
                size.width * 0.05f,
                size.height * 0.18f,
            )
            quadraticTo(
                size.width * 0.14f,
                size.height * 0.50f,
                size.width * 0.05f,
                size.height * 0.82f,
            )
            quadraticTo(
                size.width * 0.02f,
                size.height * 0.92f,
                size.width * 0.10f,
                size.height * 0.92f,
            )
            lineTo(size.width * 0.90f, size.height * 0.92f)
            quadraticTo(
                size.width * 0.98f,
                size.height * 0.92f,
                size.width * 0.95f,
                size.height * 0.82f,
            )
            quadraticTo(
                size.width * 0.86f,
                size.height * 0.50f,
                size.width * 0.95f,
                size.height * 0.18f,
            )
            quadraticTo(
                size.width * 0.98f,
                size.height * 0.08f,
                size.width * 0.90f,
                size.height * 0.08f,
            )
            // close() supplies the top edge, joining (0.90, 0.08) back to the start at (0.10,
            // 0.08).
            close()
        }
        drawPath(scroll, NavigationInk, style = stroke)
        // Text lines on the scroll: two full-width lines and a shorter last one
        drawLine(
            color = NavigationInk,
            start = Offset(size.width * 0.28f, size.height * 0.31f),
            end = Offset(size.width * 0.72f, size.height * 0.31f),
            strokeWidth = stroke.width,
        )
        drawLine(
            color = NavigationInk,
            start = Offset(size.width * 0.28f, size.height * 0.52f),
            end = Offset(size.width * 0.72f, size.height * 0.52f),
            strokeWidth = stroke.width,
        )
        drawLine(
            color = NavigationInk,
            start = Offset(size.width * 0.28f, size.height * 0.72f),
            end = Offset(size.width * 0.45f, size.height * 0.72f),
            strokeWidth = stroke.width,
        )
    }
}
