package cn.cydania.medical.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cydania.medical.R

private val CardCream = Color(0xFFFFFCF7)
private val CardBorder = Color(0xFFEBE0C2)
private val NavigationInk = Color(0xFF984800)

@Composable
private fun TrialNotice(
    trialRemainingDays: Long,
    designScale: Float,
    modifier: Modifier = Modifier
) {
    // Corner, border and text all scale with designScale. At 0.5 that gives 7.5dp corners, a 1dp
    // border and 16sp text.
    val cardShape = RoundedCornerShape((15f * designScale).dp)
    Box(
        modifier = modifier
            .clip(cardShape)
            .background(Color(0xFFFFFEF7))
            .border((2f * designScale).dp, Color(0xFFF2B97A), cardShape)
            .testTag("home_trial_notice"),
        contentAlignment = Alignment.Center
    ) {
        // The day count is shown as given, zero or negative included, on a single line.
        Text(
            text = "试用剩余 $trialRemainingDays 天",
            color = NavigationInk,
            fontSize = (32f * designScale).sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

@Composable
private fun LandscapeRightPanel(
    merchantId: String,
    s: (Float) -> Dp,
    designScale: Float,
    onArticleClick: (HomeArticle) -> Unit
) {
    // Clip comes before background and border so the cream fill and outline follow the rounded
    // corners. The size is fixed at 924×750 design units before verticalScroll, so content taller
    // than 750 scrolls inside the panel instead of growing it.
    Column(
        modifier = Modifier
            .offset(s(976f), s(295f))
            .size(s(924f), s(750f))
            .clip(RoundedCornerShape(s(12f)))
            .background(CardCream)
            .border(1.dp, CardBorder, RoundedCornerShape(s(12f)))
            .verticalScroll(rememberScrollState())
            .testTag("home_landscape_right_panel"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(s(268f)),
            contentAlignment = Alignment.TopStart
        ) {
            // Only merchant "hopesen" gets Fit with a tinted backdrop and label, so its whole
            // image shows. Every other merchant crops to fill, with transparent backdrop and label
            // tint.
            ArticleCard(
                x = s(51.18f),
                y = s(49.163f),
                width = s(398.816f),
                height = s(195f),
                imageRes = companyArticleImage(merchantId),
                label = "公司介绍",
                designScale = designScale,
                testTag = "home_article_company_card",
                imageContentScale = if (merchantId == "hopesen") ContentScale.Fit else ContentScale.Crop,
                imageBackground = if (merchantId == "hopesen") Color(0xFFF8EACF) else Color.Transparent,
                labelTint = if (merchantId == "hopesen") Color(0x1257370B) else Color.Transparent,
                onClick = { onArticleClick(HomeArticle.COMPANY) }
            )
            // Starts at 474, about 24 units after the first card ends (51.18 + 398.816 ≈ 450).
            ArticleCard(
                x = s(474f),
                y = s(49.163f),
                width = s(398.816f),
                height = s(195f),
                imageRes = R.drawable.article_diagnosis,
                label = "全息诊断技术",
                designScale = designScale,
                testTag = "home_article_hologram_card",
                onClick = { onArticleClick(HomeArticle.HOLOGRAM) }
            )
        }

        PatientCaseSection(
            bodyModelSize = s(904f),
            sectionSpacing = s(64f),
            startRatingTop = s(25f),
            designScale = designScale,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
