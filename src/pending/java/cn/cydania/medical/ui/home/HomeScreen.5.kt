package cn.cydania.medical.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.cydania.medical.R

private val CardCream = Color(0xFFFFFCF7)
private val CardBorder = Color(0xFFEBE0C2)

@Composable
private fun DiagnosisScannerOverlay(modifier: Modifier) {
    Canvas(modifier = modifier) {
        val glow = Color(0xFFC99550)
        // Widths scale with the smaller side. A 200×300 px canvas gives a 2.4 px stroke.
        val stroke = size.minDimension * 0.012f
        val left = size.width * 0.19f
        val right = size.width * 0.81f
        val top = size.height * 0.17f
        val bottom = size.height * 0.76f
        val corner = size.minDimension * 0.13f

        drawCircle(
            color = glow.copy(alpha = 0.34f),
            radius = size.minDimension * 0.47f,
            style = Stroke(width = stroke),
        )
        // Dashes are 2 strokes long with 3-stroke gaps, so the dash rhythm scales with the canvas.
        drawCircle(
            color = glow.copy(alpha = 0.55f),
            radius = size.minDimension * 0.42f,
            style = Stroke(
                width = stroke * 0.7f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(stroke * 2f, stroke * 3f)),
            ),
        )
        // The scan line runs from 0.18 to 0.82 of the width, just past the brackets at 0.19 and
        // 0.81.
        drawLine(
            color = glow.copy(alpha = 0.7f),
            start = Offset(size.width * 0.18f, size.height * 0.56f),
            end = Offset(size.width * 0.82f, size.height * 0.56f),
            strokeWidth = stroke,
        )

        // Four corner brackets framing the scan area
        val scannerPath = Path().apply {
            // Each bracket starts with moveTo so the four corners stay separate open strokes
            // instead of one joined outline.
            moveTo(left, top + corner)
            lineTo(left, top)
            lineTo(left + corner, top)

            moveTo(right - corner, top)
            lineTo(right, top)
            lineTo(right, top + corner)

            moveTo(left, bottom - corner)
            lineTo(left, bottom)
            lineTo(left + corner, bottom)

            moveTo(right - corner, bottom)
            lineTo(right, bottom)
            lineTo(right, bottom - corner)
        }
        drawPath(path = scannerPath, color = glow.copy(alpha = 0.78f), style = Stroke(width = stroke * 1.35f))
    }
}

@Composable
private fun ArticlePanel(
    merchant: String,
    x: (Float) -> Dp,
    y: (Float) -> Dp,
    textScale: Float,
    onArticleClick: (HomeArticle) -> Unit,
) {
    // Corner radius grows with textScale, keeping the panel in proportion to its scaled text.
    val panelShape = RoundedCornerShape(12.dp * textScale)
    // This empty Box must come before the cards. They are its siblings and draw over it in call
    // order, so moving it after them would hide them.
    Box(
        modifier = Modifier
            .offset(x = x(32f), y = y(821f))
            .size(width = x(686f), height = y(271f))
            .testTag("home_article_panel")
            .clip(panelShape)
            .background(CardCream)
            .border(1.dp, CardBorder, panelShape),
    )
    ArticleCard(
        x = x(70f).value,
        y = y(859f).value,
        width = x(293f).value,
        height = y(195f).value,
        imageRes = companyArticleImage(merchant),
        title = "公司介绍",
        textScale = textScale,
        tag = "home_article_company_card",
        scale = if (merchant == "hopesen") ContentScale.Fit else ContentScale.Crop,
        background = if (merchant == "hopesen") Color(0xFFF8EACF) else Color.Transparent,
        border = if (merchant == "hopesen") Color(0x1257370B) else Color.Transparent,
        onClick = { onArticleClick(HomeArticle.COMPANY) },
    )
    ArticleCard(
        x = x(387f).value,
        y = y(859f).value,
        width = x(293f).value,
        height = y(195f).value,
        imageRes = R.drawable.article_diagnosis,
        title = "全息诊断技术",
        textScale = textScale,
        tag = "home_article_hologram_card",
        onClick = { onArticleClick(HomeArticle.HOLOGRAM) },
    )
}
