package cn.cydania.medical.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.cydania.medical.R
import kotlin.math.min

private val HeaderGold = Color(0xFFE8B473)
private val PageCream = Color(0xFFF9F3E7)
private val CardCream = Color(0xFFFFFCF7)
private val CardBorder = Color(0xFFEBE0C2)
private val Ink = Color(0xFF33241D)
private val MutedInk = Color(0xFF797363)
private val Accent = Color(0xFFC88C40)
private val NavigationInk = Color(0xFF984800)

/**
 * Every merchant other than "hopesen", including the default "demo", falls back to LINGSHU.
 */
internal fun homeHeaderBrand(merchant: String): HomeHeaderBrand =
    if (merchant == "hopesen") HomeHeaderBrand.HOPESEN else HomeHeaderBrand.LINGSHU

/**
 * A square viewport is not wider than it is tall, so it gets the portrait design.
 */
internal fun homeDesignMode(width: Float, height: Float): HomeDesignMode =
    if (width > height) HomeDesignMode.LANDSCAPE else HomeDesignMode.PORTRAIT

/**
 * The third value is cumulative, not the cases height alone. With 400 for articles and 600 for
 * expanded cases, it is 1000.
 */
internal fun landscapeRightPanelLayout(
    viewportHeight: Float,
    articlesHeight: Float,
    expandedCasesHeight: Float,
): LandscapeRightPanelLayout =
    LandscapeRightPanelLayout(
        viewportHeight,
        articlesHeight,
        expandedCasesHeight + articlesHeight,
    )

internal fun portraitNavigationLayout(viewportWidth: Float, viewportHeight: Float): PortraitNavigationLayout {
    // The bar is 127 units of the 750-unit-wide design. On a 375-wide viewport it is 63.5 tall,
    // and the top is measured from the viewport bottom so the bar stays pinned there.
    val height = viewportWidth / 750f * 127f
    return PortraitNavigationLayout(
        top = viewportHeight - height,
        height = height,
    )
}

internal fun landscapeFillTransform(width: Float, height: Float): LandscapeFillTransform {
    // The uniform factor fits the 1920×1200 design inside the viewport, and the other two factors
    // stretch the leftover axis. For a 2400×1200 viewport, uniform is min(1.25, 1.0) = 1.0,
    // horizontalScale is 1.25 and verticalScale is 1.0, so one factor is always 1. A zero width or
    // height makes uniform 0, and the Float divisions then give NaN or Infinity instead of
    // throwing.
    val uniform = min(width / 1920f, height / 1200f)
    return LandscapeFillTransform(
        uniformScale = uniform,
        horizontalScale = width / (1920f * uniform),
        verticalScale = height / (1200f * uniform),
    )
}

/**
 * Home screen. Viewports wider than they are tall use the landscape layout;
 * otherwise the portrait design, laid out in a 750-unit-wide coordinate system
 * scaled to the viewport width, scrolls vertically beneath the bottom navigation.
 */
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    onAiConsultClick: () -> Unit = {},
    onDiagnosisClick: () -> Unit = {},
    onPrescriptionClick: () -> Unit = {},
    onArticleClick: (HomeArticle) -> Unit = {},
    onPersonalReportsClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    trialRemainingDays: Long? = null,
    merchant: String = "demo",
    showReportNavigation: Boolean = true,
    showPrescriptionNavigation: Boolean = true,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PageCream),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            if (homeDesignMode(maxWidth.value, maxHeight.value) == HomeDesignMode.LANDSCAPE) {
                LandscapeHomeContent(
                    merchant = merchant,
                    trialRemainingDays = trialRemainingDays,
                    maxWidth = maxWidth,
                    maxHeight = maxHeight,
                    onAiConsultClick = onAiConsultClick,
                    onDiagnosisClick = onDiagnosisClick,
                    onPrescriptionClick = onPrescriptionClick,
                    onArticleClick = onArticleClick,
                    onPersonalReportsClick = onPersonalReportsClick,
                    onSettingsClick = onSettingsClick,
                    showReportNavigation = showReportNavigation,
                    showPrescriptionNavigation = showPrescriptionNavigation,
                )
            } else {
                // This maps 750 design units onto the full width. At a 375dp width the scale is
                // 0.5, so the 1124-unit header canvas is 562dp tall.
                val scale = maxWidth.value / 750f

                // Converts design units to Dp for the current viewport width.
                fun x(value: Float): Dp = (value * scale).dp
                // The vertical axis reuses the width-based scale, which keeps the design's aspect
                // ratio whatever the viewport height is.
                fun y(value: Float): Dp = (value * scale).dp

                Box(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .testTag("home_design_canvas"),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Box(
                            modifier = Modifier.size(x(750f), y(1124f)),
                        ) {
                            // Later Box children draw on top. The gold fill shows only above unit
                            // 300, where the cream panel begins.
                            Box(modifier = Modifier.fillMaxSize().background(HeaderGold))
                            // The clip comes before the background so that the cream fill gets the
                            // 40-unit rounded top corners.
                            Box(
                                modifier = Modifier
                                    .offset(x = 0.dp, y = y(300f))
                                    .size(x(750f), y(1174f))
                                    .testTag("home_rounded_background")
                                    .clip(RoundedCornerShape(x(40f), x(40f), 0.dp, 0.dp))
                                    .background(PageCream),
                            )
                            HeaderArtwork(merchant = merchant, x = ::x, y = ::y)
                            // The notice is omitted only when the value is null. Zero days still
                            // shows it.
                            trialRemainingDays?.let { days ->
                                TrialNotice(
                                    days,
                                    scale,
                                    Modifier
                                        .offset(x(390f), y(150f))
                                        .size(x(328f), y(96f)),
                                )
                            }
                            // The cards are 331 units wide at x 32 and 387. That leaves a 24-unit
                            // gap between them and 32-unit outer margins (387 + 331 = 718, and 750
                            // - 718 = 32).
                            FeatureCard(
                                x = x(32f),
                                y = y(332f),
                                w = x(331f),
                                h = y(457f),
                                title = "AI 问诊",
                                route = "home_inquiry_action",
                                subtitle = "AI 中医小助手，随时陪你聊健康",
                                backgroundRes = R.drawable.home_card_texture,
                                illustrationRes = R.drawable.home_portrait_ai_consult,
                                illustrationX = x(161f),
                                illustrationY = y(278f),
                                illustrationWidth = x(170f),
                                illustrationHeight = y(179f),
                                scale = scale,
                                horizontalScale = scale,
                                verticalScale = scale,
                                onClick = onAiConsultClick,
                                illustrationTestTag = "home_inquiry_illustration",
                            )
                            FeatureCard(
                                x = x(387f),
                                y = y(332f),
                                w = x(331f),
                                h = y(457f),
                                title = "全息诊断",
                                route = "home_diagnosis_action",
                                subtitle = "传照片→AI检测分析→出报告",
                                backgroundRes = R.drawable.diagnosis_card_texture,
                                illustrationRes = R.drawable.home_portrait_holographic_diagnosis,
                                illustrationX = x(155f),
                                illustrationY = y(270f),
                                illustrationWidth = x(170f),
                                illustrationHeight = y(181f),
                                scale = scale,
                                horizontalScale = scale,
                                verticalScale = scale,
                                onClick = onDiagnosisClick,
                                illustrationTestTag = "home_diagnosis_illustration",
                            )
                            ArticlePanel(
                                merchant,
                                ::x,
                                ::y,
                                scale,
                                onArticleClick,
                            )
                        }
                        // The 686-unit width equals 750 minus the two 32-unit margins, so this
                        // section lines up with the cards.
                        PatientCaseSection(
                            x(686f),
                            y(64f),
                            y(25f),
                            scale,
                        )
                        // The trailing space lets the end of the scrolled content rise clear of
                        // the navigation drawn over it.
                        Spacer(modifier = Modifier.height(y(168f)))
                    }
                    // This is placed after the scrolling Column in the same Box, so it draws over
                    // the content and does not move when the content scrolls.
                    MedicalBottomNavigation(
                        selectedIndex = 0,
                        onAiConsultClick = onAiConsultClick,
                        onDiagnosisClick = onDiagnosisClick,
                        onPrescriptionClick = onPrescriptionClick,
                        onPersonalReportsClick = onPersonalReportsClick,
                        onSettingsClick = onSettingsClick,
                        x = ::x,
                        y = ::y,
                        scale = scale,
                        showReportNavigation = showReportNavigation,
                        showPrescriptionNavigation = showPrescriptionNavigation,
                    )
                }
            }
        }
    }
}
