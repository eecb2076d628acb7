package cn.cydania.medical.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val NavigationInk = Color(0xFF984800)

@Composable
private fun SettingsGearIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = Stroke(width = size.minDimension * 0.045f)
        val center = Offset(size.width / 2f, size.height / 2f)
        val hubRadius = size.minDimension * 0.145f
        val toothInnerRadius = size.minDimension * 0.38f
        drawCircle(NavigationInk, radius = hubRadius, center = center, style = stroke)
        drawCircle(NavigationInk, radius = toothInnerRadius, center = center, style = stroke)
        // Eight teeth spaced 45° apart; with y pointing down, rising angles run clockwise from the
        // right.
        repeat(8) { index ->
            val radians = Math.toRadians(index * 45.0)
            val dx = kotlin.math.cos(radians).toFloat()
            val dy = kotlin.math.sin(radians).toFloat()
            val start = Offset(center.x + dx * toothInnerRadius, center.y + dy * toothInnerRadius)
            // Teeth end at 0.47 of the smaller side. Adding half the 0.045 stroke gives 0.4925,
            // which stays under 0.5, so teeth never clip at the canvas edge.
            val end = Offset(center.x + dx * size.minDimension * 0.47f, center.y + dy * size.minDimension * 0.47f)
            drawLine(NavigationInk, start, end, strokeWidth = stroke.width)
        }
    }
}

/**
 * Scales a base value by the screen factor before converting it to dp.
 */
private fun homeScreenX(sx: Float, x: Float): Dp = (sx * x).dp
private fun homeScreenY(sy: Float, y: Float): Dp = (sy * y).dp
private fun landscapeHomeContentS(sy: Float, base: Float): Dp = (sy * base).dp

/**
 * Three fixed navigation items plus the optional report and prescription items share the total width.
 */
fun homeNavigationItemWidth(
    totalWidth: Float,
    showReport: Boolean,
    showPrescription: Boolean
): Float = totalWidth / (3 + (if (showReport) 1 else 0) + if (showPrescription) 1 else 0)
/**
 * Label sits below the icon plus gap, e.g. 8 + 24 + 4 = 36.
 */
fun navigationLabelTop(
    iconTop: Float,
    iconSize: Float,
    gap: Float
): Float = iconTop + iconSize + gap
