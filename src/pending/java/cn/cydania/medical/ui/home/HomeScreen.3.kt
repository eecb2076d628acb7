package cn.cydania.medical.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cydania.medical.R

@Composable
private fun LandscapeBottomNavigation(
    toDp: (Float) -> Dp,
    scale: Float,
    onInquiryClick: () -> Unit,
    onDiagnosisClick: () -> Unit,
    onPrescriptionClick: () -> Unit,
    onPersonalReportsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    showReportNavigation: Boolean,
    showPrescriptionNavigation: Boolean
) {
    // The bar sits in a 1920-wide design space, from y 1073 down to 1200 (1073 + 127). toDp
    // converts design units to Dp.
    Box(
        modifier = Modifier
            .offset(0f.dp, toDp(1073f))
            .size(width = toDp(1920f), height = toDp(127f))
            .background(Color(0xFFFFFBF0))
            .border(0.5f.dp, Color(0xFFF6EED6))
    ) {
        // Item width depends on which optional entries are shown. Items sit side by side at index
        // * itemWidth, so together they fill the 1920 width.
        val itemWidth = homeNavigationItemWidth(1920f, showReportNavigation, showPrescriptionNavigation)
        homeNavigationItems(
            showReportNavigation,
            showPrescriptionNavigation,
            onInquiryClick,
            onDiagnosisClick,
            onPrescriptionClick,
            onPersonalReportsClick,
            onSettingsClick
        ).forEachIndexed { index, item ->
            val itemWidthDp = toDp(itemWidth)
            val iconSizeDp = toDp(54f)
            // selected is keyed to destinationIndex 0, not to position, so the SemiBold label
            // follows that destination wherever it sits in the list.
            val selected = item.destinationIndex == 0
            Box(
                modifier = Modifier
                    .offset(toDp(index * itemWidth), 0f.dp)
                    .size(width = itemWidthDp, height = toDp(127f))
                    .selectable(
                        selected = selected,
                        onClick = item.onClick,
                        role = Role.Tab
                    )
            ) {
                NavigationIcon(
                    icon = item.icon,
                    modifier = Modifier
                        .offset((itemWidthDp - iconSizeDp) / 2f, toDp(21f))
                        .size(iconSizeDp)
                        // Only the first item's icon is drawn fully opaque.
                        .alpha(if (index == 0) 1f else 0.78f)
                )
                Text(
                    text = item.label,
                    modifier = Modifier
                        .offset(0f.dp, toDp(82f))
                        .size(width = itemWidthDp, height = toDp(28f)),
                    fontSize = (20f * scale).sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    color = NavigationInk,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

enum class HomeHeaderBrand {
    LINGSHU,
    HOPESEN
}

fun homeHeaderBrand(merchant: String): HomeHeaderBrand {
    // Surrounding spaces and letter case are ignored, so " HopeSen " gives HOPESEN. Any other
    // value, including the default "demo", gives LINGSHU.
    return if (merchant.trim().equals("hopesen", ignoreCase = true)) {
        HomeHeaderBrand.HOPESEN
    } else {
        HomeHeaderBrand.LINGSHU
    }
}

/**
 * Layers are drawn in call order: cloud, then moon, then logo on top. x and y scale separately, so
 * FillBounds may stretch the images.
 */
@Composable
fun HeaderArtwork(merchant: String = "demo", x: (Float) -> Dp, y: (Float) -> Dp) {
    Image(
        painter = painterResource(R.drawable.home_header_cloud),
        contentDescription = null,
        modifier = Modifier
            .offset(y = y(0f))
            .size(width = x(750f), height = y(314f)),
        contentScale = ContentScale.FillBounds
    )
    // The moon spans x 225 to 750, the right edge of the 750-wide header.
    Image(
        painter = painterResource(R.drawable.home_header_moon),
        contentDescription = null,
        modifier = Modifier
            .offset(x(225f), y(0f))
            .size(width = x(525f), height = y(350f))
            .testTag("home_header_moon"),
        contentScale = ContentScale.FillBounds
    )
    HomeHeaderLogo(
        merchant = merchant,
        modifier = Modifier
            .offset(x(36.2174f), y(77f))
            .size(
                width = x(314.921f),
                height = y(160.696f)
            )
    )
}

@Composable
private fun HomeHeaderLogo(merchant: String, modifier: Modifier = Modifier) {
    val brand = homeHeaderBrand(merchant)
    Image(
        painter = painterResource(
            if (brand == HomeHeaderBrand.HOPESEN) R.drawable.hopesen
            else R.drawable.home_header_title
        ),
        contentDescription = if (brand == HomeHeaderBrand.HOPESEN) "示例品牌 EXAMPLE BRAND" else "灵枢云镜·中医AI智能",
        modifier = modifier,
        contentScale = ContentScale.Fit
    )
}

private val NavigationInk = Color(0xFF984800)
