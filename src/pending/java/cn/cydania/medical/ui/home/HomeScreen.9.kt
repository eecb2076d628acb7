package cn.cydania.medical.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

private val NavigationInk = Color(0xFF984800)

@Composable
@Suppress("FunctionName")
private fun InquiryWaveIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Stroke is 5% of the shorter side, e.g. 2.4 px on a 48×48 canvas, shared by outline and
        // bars.
        val stroke = size.minDimension * 0.05f
        val style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val path = Path().apply {
            moveTo(w * 0.1f, h * 0.25f)
            lineTo(w * 0.1f, h * 0.15f)
            quadraticTo(w * 0.1f, h * 0.06f, w * 0.2f, h * 0.06f)
            lineTo(w * 0.8f, h * 0.06f)
            quadraticTo(w * 0.9f, h * 0.06f, w * 0.9f, h * 0.15f)
            lineTo(w * 0.9f, h * 0.25f)
            // Starting a new subpath keeps the bottom bracket unconnected to the top one, so the
            // two corner brackets stay open at their sides.
            moveTo(w * 0.1f, h * 0.75f)
            lineTo(w * 0.1f, h * 0.85f)
            quadraticTo(w * 0.1f, h * 0.94f, w * 0.2f, h * 0.94f)
            lineTo(w * 0.8f, h * 0.94f)
            quadraticTo(w * 0.9f, h * 0.94f, w * 0.9f, h * 0.85f)
            lineTo(w * 0.9f, h * 0.75f)
        }
        drawPath(path = path, color = NavigationInk, style = style)
        // Vertical bars centred on the middle line; each pair is (x fraction, half-height fraction).
        listOf(0.26f to 0.26f, 0.38f to 0.20f, 0.50f to 0.34f, 0.62f to 0.20f, 0.74f to 0.26f)
            .forEach { (nx, ratio) ->
                val x = w * nx
                // Each bar spans h*(0.5 - ratio) to h*(0.5 + ratio); at 100 px high, 0.34 gives 16
                // to 84.
                drawLine(NavigationInk, Offset(x, h * (0.50f - ratio)), Offset(x, h * (ratio + 0.50f)), stroke, StrokeCap.Round)
            }
    }
}

@Composable
@Suppress("FunctionName")
private fun HomeOutlineIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(
            width = 0.05f * size.minDimension
        )
        val path = Path().apply {
            moveTo(w * 0.50f, h * 0.08f)
            lineTo(w * 0.98f, h * 0.47f)
            lineTo(w * 0.98f, h * 0.98f)
            lineTo(w * 0.69f, h * 0.98f)
            lineTo(w * 0.69f, h * 0.55f)
            lineTo(w * 0.31f, h * 0.55f)
            lineTo(w * 0.31f, h * 0.98f)
            lineTo(w * 0.02f, h * 0.98f)
            lineTo(w * 0.02f, h * 0.47f)
            // close() draws the left roof slope back to the apex.
            close()
        }
        drawPath(path = path, color = NavigationInk, style = stroke)
        // Butt cap ends the line exactly at 0.98h, level with the base line.
        drawLine(
            NavigationInk,
            Offset(w * 0.50f, h * 0.98f),
            Offset(w * 0.50f, h * 0.74f),
            stroke.width,
            StrokeCap.Butt
        )
    }
}
