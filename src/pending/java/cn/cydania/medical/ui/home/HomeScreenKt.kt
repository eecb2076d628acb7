package cn.cydania.medical.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.cydania.medical.R

private val HeaderGold = Color(0xFFE8B473)
private val PageCream = Color(0xFFF9F3E7)

/**
 * Design canvas of 1920 × 1200 units. Every literal passed to scaled() in this file is a
 * coordinate in this space, such as the card x of 494 or the moon size of 514.5.
 */
private const val LANDSCAPE_DESIGN_WIDTH_DP = 1920f
private const val LANDSCAPE_DESIGN_HEIGHT_DP = 1200f
private const val LANDSCAPE_HEADER_HEIGHT_DP = 270f
private const val LANDSCAPE_CONTENT_MARGIN_DP = 20f
private const val LANDSCAPE_HEADER_LOGO_WIDTH_DP = 326f
private const val LANDSCAPE_HEADER_LOGO_HEIGHT_DP = 167f
private const val LANDSCAPE_FEATURE_CARD_WIDTH_DP = 450f
private const val LANDSCAPE_FEATURE_CARD_HEIGHT_DP = 750f

@Composable
private fun LandscapeHomeContent(
    merchant: String,
    trialRemainingDays: Long?,
    viewportWidth: Dp,
    viewportHeight: Dp,
    onAiConsultClick: () -> Unit,
    onDiagnosisClick: () -> Unit,
    onPrescriptionClick: () -> Unit,
    onArticleClick: (HomeArticle) -> Unit,
    onPersonalReportsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    showReportNavigation: Boolean,
    showPrescriptionNavigation: Boolean
) {
    // The transform is derived from the viewport's dp values. Layout sizes below use baseScale,
    // and the graphicsLayer later applies scaleX and scaleY on top of them.
    val designTransform = landscapeFillTransform(
        width = viewportWidth.value,
        height = viewportHeight.value
    )
    val baseScale = designTransform.baseScale

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HeaderGold),
        contentAlignment = Alignment.Center
    ) {
        // This panel sits outside the graphicsLayer, so scaleX and scaleY never stretch it. It
        // fills the viewport from the scaled header height down, so area the canvas leaves
        // uncovered still shows cream below the gold header.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(y = scaled(baseScale, LANDSCAPE_HEADER_HEIGHT_DP).dp)
                .fillMaxWidth()
                .height((viewportHeight.value - scaled(baseScale, LANDSCAPE_HEADER_HEIGHT_DP)).dp)
                .background(PageCream)
        )
        // Fixed-size design canvas, stretched to fill the viewport.
        Box(
            modifier = Modifier
                .size(
                    width = scaled(baseScale, LANDSCAPE_DESIGN_WIDTH_DP).dp,
                    height = scaled(baseScale, LANDSCAPE_DESIGN_HEIGHT_DP).dp
                )
                .graphicsLayer {
                    // graphicsLayer scales only the drawing, not the measured size. Child offsets
                    // therefore stay in baseScale units, and the centre origin keeps the stretched
                    // canvas centred in the outer Box.
                    scaleX = designTransform.scaleX
                    scaleY = designTransform.scaleY
                    transformOrigin = TransformOrigin.Center
                }
                .background(HeaderGold)
                .testTag("home_landscape_design_canvas"),
            contentAlignment = Alignment.TopStart
        ) {
            // Box children draw in declaration order, so this cream panel has to come first. The
            // header art and cards then paint over it. Its height is 1200 − 270 = 930 design
            // units, and only the top corners are rounded.
            Box(
                modifier = Modifier
                    .offset(
                        x = 0.dp,
                        y = scaled(baseScale, LANDSCAPE_HEADER_HEIGHT_DP).dp
                    )
                    .size(
                        width = scaled(baseScale, LANDSCAPE_DESIGN_WIDTH_DP).dp,
                        height = scaled(baseScale, LANDSCAPE_DESIGN_HEIGHT_DP - LANDSCAPE_HEADER_HEIGHT_DP).dp
                    )
                    .clip(
                        RoundedCornerShape(
                            topStart = scaled(baseScale, 40f).dp,
                            topEnd = scaled(baseScale, 40f).dp
                        )
                    )
                    .background(PageCream)
            )
            // FillBounds stretches the cloud to exactly 1920 × 270 design units, ignoring its own
            // aspect ratio.
            Image(
                painter = painterResource(R.drawable.home_header_cloud),
                contentDescription = null,
                modifier = Modifier.size(
                    width = scaled(baseScale, LANDSCAPE_DESIGN_WIDTH_DP).dp,
                    height = scaled(baseScale, LANDSCAPE_HEADER_HEIGHT_DP).dp
                ),
                contentScale = ContentScale.FillBounds
            )
            HomeHeaderLogo(
                merchant = merchant,
                modifier = Modifier
                    .offset(
                        x = scaled(baseScale, 32f).dp,
                        y = scaled(baseScale, 52f).dp
                    )
                    .size(
                        width = scaled(baseScale, LANDSCAPE_HEADER_LOGO_WIDTH_DP).dp,
                        height = scaled(baseScale, LANDSCAPE_HEADER_LOGO_HEIGHT_DP).dp
                    )
            )
            // The moon's right edge is 1405.5 + 514.5 = 1920, flush with the canvas edge. Its y of
            // −22 places its top above the canvas.
            Image(
                painter = painterResource(R.drawable.home_header_moon),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = scaled(baseScale, 1405.5f).dp, y = scaled(baseScale, -22f).dp)
                    .size(width = scaled(baseScale, 514.5f).dp, height = scaled(baseScale, 343f).dp)
                    .testTag("home_header_moon"),
                contentScale = ContentScale.FillBounds
            )
            // When trialRemainingDays is null, no notice is composed at all. When present, it
            // spans x 711 to 1209.
            trialRemainingDays?.let { remainingDays ->
                TrialNotice(
                    remainingDays = remainingDays,
                    scale = baseScale,
                    modifier = Modifier
                        .offset(x = scaled(baseScale, 711f).dp, y = scaled(baseScale, 87f).dp)
                        .size(width = scaled(baseScale, 498f).dp, height = scaled(baseScale, 96f).dp)
                )
            }
            // Card y 295 is 25 units below the 270 header. The first card spans x 20 to 470 and
            // the second starts at 494, leaving a 24-unit gap. Both end at 295 + 750 = 1045,
            // leaving 155 units of the 1200-unit height below them.
            FeatureCard(
                x = scaled(baseScale, LANDSCAPE_CONTENT_MARGIN_DP).dp,
                y = scaled(baseScale, 295f).dp,
                width = scaled(baseScale, LANDSCAPE_FEATURE_CARD_WIDTH_DP).dp,
                height = scaled(baseScale, LANDSCAPE_FEATURE_CARD_HEIGHT_DP).dp,
                title = "AI小郎中",
                tag = "home_inquiry_action",
                subtitle = "AI小郎中，随时陪你聊健康",
                action = "去问诊",
                cardTexture = R.drawable.home_card_texture,
                portrait = R.drawable.home_portrait_ai_consult,
                illustrationX = scaled(baseScale, 151.029f).dp,
                illustrationY = scaled(baseScale, 452.805f).dp,
                illustrationWidth = scaled(baseScale, 385.205f).dp,
                illustrationHeight = scaled(baseScale, 385.205f).dp,
                scale = baseScale,
                textScale = baseScale,
                buttonScale = baseScale,
                onClick = onAiConsultClick,
                illustrationTag = "home_inquiry_illustration",
                illustrationZoom = 1.6f,
                titleOffsetX = scaled(baseScale, 176f).dp,
                titleOffsetY = scaled(baseScale, 76f).dp,
                titleWidth = scaled(baseScale, 310f).dp,
                titleHeight = scaled(baseScale, 170f).dp
            )
            FeatureCard(
                x = scaled(baseScale, 494f).dp,
                y = scaled(baseScale, 295f).dp,
                width = scaled(baseScale, LANDSCAPE_FEATURE_CARD_WIDTH_DP).dp,
                height = scaled(baseScale, LANDSCAPE_FEATURE_CARD_HEIGHT_DP).dp,
                title = "全息诊断",
                tag = "home_diagnosis_action",
                subtitle = "传照片→AI检测分析→出报告",
                action = "去望诊",
                cardTexture = R.drawable.diagnosis_card_texture,
                portrait = R.drawable.home_portrait_holographic_diagnosis,
                illustrationX = scaled(baseScale, 151.029f).dp,
                illustrationY = scaled(baseScale, 452.805f).dp,
                illustrationWidth = scaled(baseScale, 385.205f).dp,
                illustrationHeight = scaled(baseScale, 385.205f).dp,
                scale = baseScale,
                textScale = baseScale,
                buttonScale = baseScale,
                onClick = onDiagnosisClick,
                illustrationTag = "home_diagnosis_illustration",
                illustrationZoom = 1.6f,
                titleOffsetX = scaled(baseScale, 176f).dp,
                titleOffsetY = scaled(baseScale, 76f).dp,
                titleWidth = scaled(baseScale, 310f).dp,
                titleHeight = scaled(baseScale, 170f).dp
            )
            // Keyed on baseScale, so the same lambda instance is kept across recompositions until
            // the scale changes.
            val scaleDp = remember(baseScale) { { value: Float -> scaled(baseScale, value).dp } }
            LandscapeRightPanel(
                merchant = merchant,
                scaleDp = scaleDp,
                scale = baseScale,
                onArticleClick = onArticleClick
            )
            val navigationScaleDp = remember(baseScale) { { value: Float -> scaled(baseScale, value).dp } }
            LandscapeBottomNavigation(
                scaleDp = navigationScaleDp,
                scale = baseScale,
                onAiConsultClick = onAiConsultClick,
                onDiagnosisClick = onDiagnosisClick,
                onPrescriptionClick = onPrescriptionClick,
                onPersonalReportsClick = onPersonalReportsClick,
                onSettingsClick = onSettingsClick,
                showReportNavigation = showReportNavigation,
                showPrescriptionNavigation = showPrescriptionNavigation
            )
        }
    }
}
