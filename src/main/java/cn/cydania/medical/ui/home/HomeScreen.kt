/*
 * Draws the home screen in one of two fixed design coordinate systems, chosen by viewport shape.
 * Portrait uses a 750-unit-wide design scaled by viewport width; its header, feature cards and
 * article panel sit in a fixed box above the patient-case section, all inside a vertical scroll,
 * with the bottom navigation bar overlaid. Landscape uses a 1920x1200 canvas sized by the smaller
 * axis ratio and stretched by a graphics layer to fill the viewport. Both layouts reuse
 * FeatureCard, ArticleCard, HomeHeaderLogo and TrialNotice, and build their tabs from
 * homeNavigationItems. Every callback passes straight through to the caller; the screen keeps no
 * state beyond scroll positions.
 */
package cn.cydania.medical.ui.home

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cydania.medical.BuildConfig
import cn.cydania.medical.R
import kotlin.math.min

/**
 * Palette shared by both layouts: HeaderGold fills the area behind the header art, PageCream the
 * sheet below it, and CardCream with CardBorder the card and panel surfaces.
 */
private val HeaderGold = Color(0xFFE8B473)
private val PageCream = Color(0xFFF9F3E7)
private val CardCream = Color(0xFFFFFCF7)
private val CardBorder = Color(0xFFEBE0C2)
private val Ink = Color(0xFF33241D)
private val MutedInk = Color(0xFF797363)
private val Accent = Color(0xFFC88C40)

/**
 * The comparison is strict, so a square viewport counts as portrait. For example, 800x1280 gives
 * PORTRAIT and 1280x800 gives LANDSCAPE.
 */
internal fun homeDesignMode(width: Float, height: Float): HomeDesignMode =
    if (width > height) HomeDesignMode.LANDSCAPE else HomeDesignMode.PORTRAIT

/**
 * Passes the viewport and article heights through unchanged, and passes the expanded cases height
 * plus the article height as the third value. For example, (750, 268, 500) builds the layout with
 * 750, 268 and 768.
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

/**
 * The bar height follows the 127/750 ratio of the portrait design, and the bar is pinned to the
 * bottom of the viewport.
 */
internal fun portraitNavigationLayout(viewportWidth: Float, viewportHeight: Float): PortraitNavigationLayout {
    // For example, a 375x812 viewport gives height 375/750*127 = 63.5 and top 812 - 63.5 = 748.5.
    val height = viewportWidth / 750f * 127f
    return PortraitNavigationLayout(
        top = viewportHeight - height,
        height = height,
    )
}

/**
 * The uniform scale is the one that fits the 1920x1200 canvas inside the viewport on both axes.
 * scaleX and scaleY are the extra stretch that then makes it fill the viewport, so one of the two
 * is always exactly 1.
 */
internal fun landscapeFillTransform(width: Float, height: Float): LandscapeFillTransform {
    // For example, at 2000x1200 the ratios are 1.0417 and 1.0, so uniform = 1.0, scaleX =
    // 2000/1920 = 1.0417 and scaleY = 1. At 1280x800 both ratios are 0.6667, so no stretch is
    // needed.
    val uniform = min(width / LANDSCAPE_DESIGN_WIDTH_DP, height / LANDSCAPE_DESIGN_HEIGHT_DP)
    return LandscapeFillTransform(
        baseScale = uniform,
        scaleX = width / (LANDSCAPE_DESIGN_WIDTH_DP * uniform),
        scaleY = height / (LANDSCAPE_DESIGN_HEIGHT_DP * uniform),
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
    merchant: String = BuildConfig.MERCHANT,
    showReportNavigation: Boolean = true,
    showPrescriptionNavigation: Boolean = true,
) {
    // The caller's modifier comes first, so any size or padding it sets limits the cream backdrop
    // and both layouts inside it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PageCream),
    ) {
        // maxWidth and maxHeight are read in dp, and the mode is decided again whenever the
        // constraints change, for example after a rotation.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            if (homeDesignMode(maxWidth.value, maxHeight.value) == HomeDesignMode.LANDSCAPE) {
                LandscapeHomeContent(
                    merchant = merchant,
                    trialRemainingDays = trialRemainingDays,
                    viewportWidth = maxWidth,
                    viewportHeight = maxHeight,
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
                // One design unit becomes scale dp. At 375dp wide, scale is 0.5 and the 750-unit
                // design fills exactly 375dp.
                val scale = maxWidth.value / 750f

                // Converts design units to Dp for the current viewport width.
                fun x(value: Float): Dp = (value * scale).dp
                // y uses the same width-based scale as x, so vertical sizes follow the viewport
                // width and not its height. At 375dp wide, y(1124) is 562dp whatever the height,
                // and the surplus is scrolled.
                fun y(value: Float): Dp = (value * scale).dp

                // The scroll column and the navigation bar are siblings. The bar is added later,
                // so it draws over the scrolling content and stays fixed while the column scrolls.
                Box(modifier = Modifier.fillMaxSize()) {
                    // The column has no fixed height. Its content is the 1124-unit design box,
                    // then the case section, then the spacer, and it scrolls when that is taller
                    // than the viewport.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .testTag("home_design_canvas"),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Every header and card child below is placed by absolute offset inside
                        // this 750x1124-unit box. Children added later draw on top of earlier
                        // ones.
                        Box(
                            modifier = Modifier.size(x(750f), y(1124f)),
                        ) {
                            // Gold fills the whole box and shows only above y(300), where the
                            // cream sheet starts.
                            Box(modifier = Modifier.fillMaxSize().background(HeaderGold))
                            // The cream sheet starts 300 units down with 40-unit rounded top
                            // corners. It is 1174 units tall, so it reaches past the 1124-unit
                            // box.
                            Box(
                                modifier = Modifier
                                    .offset(x = 0.dp, y = y(300f))
                                    .size(x(750f), y(1174f))
                                    .testTag("home_rounded_background")
                                    .clip(RoundedCornerShape(x(40f), x(40f), 0.dp, 0.dp))
                                    .background(PageCream),
                            )
                            // The local x and y functions are passed by reference, so the artwork
                            // scales in the same units as its siblings.
                            HeaderArtwork(merchant = merchant, x = ::x, y = ::y)
                            // When trialRemainingDays is null, no notice is composed. Otherwise
                            // the notice fills units 390..718 across and 150..246 down.
                            trialRemainingDays?.let { days ->
                                TrialNotice(
                                    days,
                                    scale,
                                    Modifier
                                        .offset(x(390f), y(150f))
                                        .size(x(328f), y(96f)),
                                )
                            }
                            // Left card: units 32..363 across and 332..789 down. Its illustration
                            // sits at 161,278 inside the card, anchored near the bottom-right
                            // corner.
                            FeatureCard(
                                x = x(32f),
                                y = y(332f),
                                width = x(331f),
                                height = y(457f),
                                title = "AI 问诊",
                                actionTag = "home_inquiry_action",
                                subtitle = "AI 中医小助手，随时陪你聊健康",
                                texture = R.drawable.home_card_texture,
                                illustration = R.drawable.home_portrait_ai_consult,
                                illustrationX = x(161f),
                                illustrationY = y(278f),
                                illustrationWidth = x(170f),
                                illustrationHeight = y(179f),
                                textScale = scale,
                                horizontalScale = scale,
                                verticalScale = scale,
                                onClick = onAiConsultClick,
                                illustrationTag = "home_inquiry_illustration",
                            )
                            // Right card: units 387..718 across, leaving a 24-unit gap after the
                            // left card, and the same 32-unit margin on the right as on the left.
                            FeatureCard(
                                x = x(387f),
                                y = y(332f),
                                width = x(331f),
                                height = y(457f),
                                title = "全息诊断",
                                actionTag = "home_diagnosis_action",
                                subtitle = "传照片→AI检测分析→出报告",
                                texture = R.drawable.diagnosis_card_texture,
                                illustration = R.drawable.home_portrait_holographic_diagnosis,
                                illustrationX = x(155f),
                                illustrationY = y(270f),
                                illustrationWidth = x(170f),
                                illustrationHeight = y(181f),
                                textScale = scale,
                                horizontalScale = scale,
                                verticalScale = scale,
                                onClick = onDiagnosisClick,
                                illustrationTag = "home_diagnosis_illustration",
                            )
                            // ArticlePanel emits its panel and cards as siblings inside this box,
                            // so its offsets are measured from the box's top-left. Its 821..1092
                            // vertical span ends inside the 1124-unit height.
                            ArticlePanel(
                                merchant,
                                ::x,
                                ::y,
                                scale,
                                onArticleClick,
                            )
                        }
                        // The positional arguments match the named ones in LandscapeRightPanel:
                        // section width 686, header height 64 and content spacing 25 units, plus
                        // the text scale.
                        PatientCaseSection(
                            x(686f),
                            y(64f),
                            y(25f),
                            scale,
                        )
                        // The 168 blank units at the end of the scroll exceed the 127-unit height
                        // of the overlaid navigation bar, so the last case content can scroll
                        // clear of the bar.
                        Spacer(modifier = Modifier.height(y(168f)))
                    }
                    // selectedIndex 0 is compared with each item's destinationIndex, so the
                    // inquiry tab is shown as selected on this screen.
                    MedicalBottomNavigation(
                        selectedIndex = 0,
                        onInquiryClick = onAiConsultClick,
                        onDiagnosisClick = onDiagnosisClick,
                        onPrescriptionClick = onPrescriptionClick,
                        onPersonalReportsClick = onPersonalReportsClick,
                        onSettingsClick = onSettingsClick,
                        x = ::x,
                        y = ::y,
                        textScale = scale,
                        showReportNavigation = showReportNavigation,
                        showPrescriptionNavigation = showPrescriptionNavigation,
                    )
                }
            }
        }
    }
}

/**
 * Shows the remaining trial days as a single-line bordered pill. The caller's modifier sets its
 * position and size, and designScale sets the corner, border and font size.
 */
@Composable
private fun TrialNotice(
    trialRemainingDays: Long,
    designScale: Float,
    modifier: Modifier = Modifier
) {
    // At designScale 0.5, the corner radius is 7.5dp, the border is 1dp and the font is 16sp.
    val cardShape = RoundedCornerShape((15f * designScale).dp)
    Box(
        modifier = modifier
            .clip(cardShape)
            .background(Color(0xFFFFFEF7))
            .border((2f * designScale).dp, Color(0xFFF2B97A), cardShape)
            .testTag("home_trial_notice"),
        contentAlignment = Alignment.Center
    ) {
        // Text uses maxLines = 1 inside a fixed-size box, so a large day count cannot wrap onto a
        // second line.
        Text(
            text = "试用剩余 $trialRemainingDays 天",
            color = NavigationInk,
            fontSize = (32f * designScale).sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * Scrolling panel on the landscape canvas with a row of two article cards above the patient-case
 * section. s converts 1920-wide canvas units to dp.
 */
@Composable
private fun LandscapeRightPanel(
    merchantId: String,
    s: (Float) -> Dp,
    designScale: Float,
    onArticleClick: (HomeArticle) -> Unit
) {
    // The panel covers canvas units 976..1900 across and 295..1045 down, which leaves 20 units at
    // the right edge and ends above the bar at 1073. Because it clips and then scrolls, content
    // taller than 750 units scrolls inside the panel.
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
        // This fixed 268-unit row holds both article cards, which are placed by offset inside it.
        // The cards end at 49.163 + 195 = 244.163 units, which leaves a 23.8-unit bottom margin
        // before the case section.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(s(268f)),
            contentAlignment = Alignment.TopStart
        ) {
            // The HOPESEN merchant id switches the company card to a fitted image on a tinted
            // background with a tinted gradient top. Any other id gets a cropped image over
            // transparency.
            ArticleCard(
                x = s(51.18f),
                y = s(49.163f),
                width = s(398.816f),
                height = s(195f),
                image = companyArticleImage(merchantId),
                title = "公司介绍",
                textScale = designScale,
                tag = "home_article_company_card",
                imageContentScale = if (merchantId == "hopesen") ContentScale.Fit else ContentScale.Crop,
                cardBackground = if (merchantId == "hopesen") Color(0xFFF8EACF) else Color.Transparent,
                gradientTopColor = if (merchantId == "hopesen") Color(0x1257370B) else Color.Transparent,
                onClick = { onArticleClick(HomeArticle.COMPANY) }
            )
            // Starts at 474, which is 24 units after the first card ends at 449.996, and ends at
            // 872.8 of the 924-unit panel.
            ArticleCard(
                x = s(474f),
                y = s(49.163f),
                width = s(398.816f),
                height = s(195f),
                image = R.drawable.article_diagnosis,
                title = "全息诊断技术",
                textScale = designScale,
                tag = "home_article_hologram_card",
                onClick = { onArticleClick(HomeArticle.HOLOGRAM) }
            )
        }

        // The section width is 904 units, 20 less than the panel, and fillMaxWidth also stretches
        // the section across the panel width.
        PatientCaseSection(
            sectionWidth = s(904f),
            headerHeight = s(64f),
            contentTopSpacing = s(25f),
            textScale = designScale,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Bottom bar for the landscape canvas, with items placed by absolute offset in canvas units. toDp
 * converts those units, and scale sizes the label text.
 */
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
    // The bar starts at 1073 and is 127 units tall, so it ends exactly at the 1200-unit canvas
    // bottom and spans the full 1920 width.
    Box(
        modifier = Modifier
            .offset(0f.dp, toDp(1073f))
            .size(width = toDp(LANDSCAPE_DESIGN_WIDTH_DP), height = toDp(127f))
            .background(Color(0xFFFFFBF0))
            .border(0.5f.dp, Color(0xFFF6EED6))
    ) {
        // 1920 split among the visible items: 384 units each with all five, 480 with four, 640
        // with three.
        val itemWidth = homeNavigationItemWidth(LANDSCAPE_DESIGN_WIDTH_DP, showReportNavigation, showPrescriptionNavigation)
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
            // The 54-unit icon, 21-unit top gap and 82-unit label offset are the same design
            // values the portrait NavigationItem uses.
            val iconSizeDp = toDp(54f)
            // selected depends on destinationIndex, not list position, so only the inquiry item
            // (destination 0) is ever marked selected here.
            val selected = item.destinationIndex == 0
            // index is the position in the filtered list, so hiding an optional tab moves the
            // later tabs left with no gap. With the prescription tab hidden, settings sits at
            // position 3, offset 3*480 = 1440.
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
                // The icon is centred horizontally. With 384-unit items it is offset (384 - 54)/2
                // = 165 units.
                NavigationIcon(
                    icon = item.icon,
                    modifier = Modifier
                        .offset((itemWidthDp - iconSizeDp) / 2f, toDp(21f))
                        .size(iconSizeDp)
                        // Only the first item's icon is drawn fully opaque.
                        .alpha(if (index == 0) 1f else 0.78f)
                )
                // The label box spans the full item width and the text is centred inside it, so
                // labels line up under their icons whatever their length.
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

/**
 * The two header logo variants that homeHeaderBrand can return.
 */
enum class HomeHeaderBrand {
    LINGSHU,
    HOPESEN
}

/**
 * Trims and ignores case before comparing, so the HOPESEN merchant id with extra spaces or
 * different capitals still maps to HOPESEN. Every other value, including an empty string, maps to
 * LINGSHU.
 */
fun homeHeaderBrand(merchant: String): HomeHeaderBrand {
    return if (merchant.trim().equals("hopesen", ignoreCase = true)) {
        HomeHeaderBrand.HOPESEN
    } else {
        HomeHeaderBrand.LINGSHU
    }
}

/**
 * Portrait header layers: cloud, then moon, then logo. Later layers draw over earlier ones, so the
 * logo sits on top. x and y convert 750-wide design units.
 */
@Composable
fun HeaderArtwork(merchant: String = "demo", x: (Float) -> Dp, y: (Float) -> Dp) {
    // FillBounds stretches the cloud to exactly 750x314 units, ignoring the image's own aspect
    // ratio.
    Image(
        painter = painterResource(R.drawable.home_header_cloud),
        contentDescription = null,
        modifier = Modifier
            .offset(y = y(0f))
            .size(width = x(750f), height = y(314f)),
        contentScale = ContentScale.FillBounds
    )
    // 225 + 525 = 750, so the moon is flush with the right edge. Its 350-unit height runs past the
    // 300-unit point where the cream sheet begins.
    Image(
        painter = painterResource(R.drawable.home_header_moon),
        contentDescription = null,
        modifier = Modifier
            .offset(x(225f), y(0f))
            .size(width = x(525f), height = y(350f))
            .testTag("home_header_moon"),
        contentScale = ContentScale.FillBounds
    )
    // The logo box is 314.921x160.696 units at 36.2174,77. The logo uses ContentScale.Fit, so the
    // artwork keeps its aspect ratio inside that box.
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

/**
 * Chooses the logo drawable and its accessibility description from homeHeaderBrand. The caller's
 * modifier alone sets position and size, which lets both layouts share this function.
 */
@Composable
private fun HomeHeaderLogo(merchant: String, modifier: Modifier = Modifier) {
    // The brand is derived on every recomposition from the merchant string, so a changed merchant
    // switches the logo immediately.
    val brand = homeHeaderBrand(merchant)
    // The drawable and contentDescription are chosen by the same brand test, so the description
    // always matches the image shown.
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

// A feature card laid out from its position and size, with a texture, an
// illustration, a title, a subtitle and an action button.
@Composable
private fun FeatureCard(
    x: Dp,
    y: Dp,
    width: Dp,
    height: Dp,
    title: String,
    actionTag: String,
    subtitle: String,
    actionLabel: String = "立即体验",
    @DrawableRes texture: Int,
    @DrawableRes illustration: Int,
    illustrationX: Dp,
    illustrationY: Dp,
    illustrationWidth: Dp,
    illustrationHeight: Dp,
    textScale: Float,
    horizontalScale: Float,
    verticalScale: Float,
    onClick: () -> Unit,
    illustrationIsCircle: Boolean = false,
    illustrationTag: String? = null,
    typographyScaleMultiplier: Float = 1f,
    actionButtonWidth: Dp? = null,
    actionButtonHeight: Dp? = null,
    actionButtonY: Dp? = null,
    subtitleHeight: Dp? = null
) {
    // The null button and subtitle arguments fall back to defaults in card-relative design units
    // times the axis scale. At scale 0.5 the button is 57x27dp at y 108.5dp, the subtitle is 33dp
    // tall, and the corner radius is 6dp.
    val cornerRadius = 12.dp * textScale
    val resolvedActionButtonWidth = actionButtonWidth ?: 114.dp * horizontalScale
    val resolvedActionButtonHeight = actionButtonHeight ?: 54.dp * verticalScale
    val resolvedActionButtonY = actionButtonY ?: 217.dp * verticalScale
    val resolvedSubtitleHeight = subtitleHeight ?: 66.dp * verticalScale
    // typographyScaleMultiplier changes only font sizes and line heights. Offsets still use
    // horizontalScale and verticalScale, so enlarging the text can crowd the fixed text and button
    // positions.
    val effectiveTextScale = textScale * typographyScaleMultiplier

    // The shadow comes before clip, so it is drawn outside the clipped shape. clip comes before
    // background, so the fill takes the rounded corners. clickable comes last, so its ripple stays
    // inside the clip.
    Box(
        modifier = Modifier
            .offset(x = x, y = y)
            .size(width = width, height = height)
            .testTag("${actionTag}_card")
            .shadow(
                14.dp * textScale,
                RoundedCornerShape(cornerRadius),
                ambientColor = Color(0x1FA58131),
                spotColor = Color(0x1FA58131)
            )
            .clip(RoundedCornerShape(cornerRadius))
            .background(CardCream)
            .border(1.dp, CardBorder, RoundedCornerShape(cornerRadius))
            .clickable(role = Role.Button, onClick = onClick)
    ) {
        // The texture fills the whole card at low alpha under everything else. It is slightly
        // fainter (0.18) when the illustration is circular.
        Image(
            painter = painterResource(texture),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (illustrationIsCircle) 0.18f else 0.20f),
            contentScale = ContentScale.Crop
        )

        // The title is not width-limited, so a long title runs past the card width rather than
        // wrapping. At effective scale 1 it is 28sp with a 38sp line height.
        Text(
            text = title,
            modifier = Modifier.offset(x = 32.dp * horizontalScale, y = 56.dp * verticalScale),
            color = Ink,
            fontSize = (28 * effectiveTextScale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (38 * effectiveTextScale).sp
        )
        // The subtitle box is 265 units wide with a fixed height, so the text wraps inside it. At
        // the default 66-unit height and 31sp line height, about two lines fit.
        Text(
            text = subtitle,
            modifier = Modifier
                .offset(x = 32.dp * horizontalScale, y = 128.dp * verticalScale)
                .size(width = 265.dp * horizontalScale, height = resolvedSubtitleHeight)
                .testTag("${actionTag}_subtitle"),
            color = MutedInk,
            fontSize = (19 * effectiveTextScale).sp,
            lineHeight = (31 * effectiveTextScale).sp
        )

        // Half the height as the corner radius gives a full pill. The button has its own clickable
        // with the same onClick as the card, and it handles taps that land on it.
        Box(
            modifier = Modifier
                .offset(x = 33.dp * horizontalScale, y = resolvedActionButtonY)
                .size(width = resolvedActionButtonWidth, height = resolvedActionButtonHeight)
                .clip(RoundedCornerShape(resolvedActionButtonHeight / 2))
                .background(Color.White)
                .border(1.dp, Accent, RoundedCornerShape(resolvedActionButtonHeight / 2))
                .testTag(actionTag)
                .clickable(role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = actionLabel,
                color = Accent,
                fontSize = (17 * effectiveTextScale).sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // One modifier positions both the image and the optional scanner overlay, so the overlay
        // lines up exactly over the illustration.
        val illustrationModifier = Modifier
            .offset(x = illustrationX, y = illustrationY)
            .size(width = illustrationWidth, height = illustrationHeight)
        // Drawn after the text and button, so the illustration can overlap them. The test tag is
        // added only when illustrationTag is non-null.
        Image(
            painter = painterResource(illustration),
            contentDescription = null,
            modifier = illustrationModifier
                .then(if (illustrationTag != null) Modifier.testTag(illustrationTag) else Modifier)
                .then(if (illustrationIsCircle) Modifier.clip(CircleShape) else Modifier),
            contentScale = ContentScale.Fit
        )
        // The overlay is drawn only for circular illustrations. Since it comes after the image, it
        // sits on top.
        if (illustrationIsCircle) {
            DiagnosisScannerOverlay(modifier = illustrationModifier)
        }
    }
}

/**
 * Scanner decoration in gold tones: an outer ring, a dashed inner ring, a horizontal scan line and
 * four corner brackets. Every size is a fraction of the canvas, so it scales with the
 * illustration.
 */
@Composable
private fun DiagnosisScannerOverlay(modifier: Modifier) {
    Canvas(modifier = modifier) {
        val glow = Color(0xFFC99550)
        // For a 100x100 canvas: the stroke is 1.2, the brackets frame x 19..81 and y 17..76, and
        // each bracket arm is 13 long.
        val stroke = size.minDimension * 0.012f
        val left = size.width * 0.19f
        val right = size.width * 0.81f
        val top = size.height * 0.17f
        val bottom = size.height * 0.76f
        val corner = size.minDimension * 0.13f

        // Both rings are centred on the canvas. On 100x100 the solid ring has radius 47 and the
        // dashed ring radius 42, with dashes 2.4 on and 3.6 off at 0.84 width.
        drawCircle(
            color = glow.copy(alpha = 0.34f),
            radius = size.minDimension * 0.47f,
            style = Stroke(width = stroke),
        )
        drawCircle(
            color = glow.copy(alpha = 0.55f),
            radius = size.minDimension * 0.42f,
            style = Stroke(
                width = stroke * 0.7f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(stroke * 2f, stroke * 3f)),
            ),
        )
        // On 100x100 the scan line runs from x 18 to 82 at y 56, extending slightly past the
        // bracket frame on both sides.
        drawLine(
            color = glow.copy(alpha = 0.7f),
            start = Offset(size.width * 0.18f, size.height * 0.56f),
            end = Offset(size.width * 0.82f, size.height * 0.56f),
            strokeWidth = stroke,
        )

        // Four corner brackets framing the scan area
        val scannerPath = Path().apply {
            // Each moveTo starts a new subpath, so the four brackets are separate L shapes drawn
            // in one drawPath call. The order is top-left, top-right, bottom-left, bottom-right.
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
        // The bracket stroke is 1.35 times the base stroke, so at 100x100 it is 1.62, heavier than
        // the rings.
        drawPath(path = scannerPath, color = glow.copy(alpha = 0.78f), style = Stroke(width = stroke * 1.35f))
    }
}

/**
 * Emits a background panel and two ArticleCards as siblings rather than children, so all three are
 * positioned in the caller's Box coordinates. It must be called inside the 750x1124 design box.
 */
@Composable
private fun ArticlePanel(
    merchant: String,
    x: (Float) -> Dp,
    y: (Float) -> Dp,
    textScale: Float,
    onArticleClick: (HomeArticle) -> Unit,
) {
    // The panel corner uses the same 12-unit radius as the feature cards, scaled by textScale.
    val panelShape = RoundedCornerShape(12.dp * textScale)
    // Panel: units 32..718 across and 821..1092 down, the same width as the two feature cards
    // above it. It has no content of its own; the cards are drawn over it.
    Box(
        modifier = Modifier
            .offset(x = x(32f), y = y(821f))
            .size(width = x(686f), height = y(271f))
            .testTag("home_article_panel")
            .clip(panelShape)
            .background(CardCream)
            .border(1.dp, CardBorder, panelShape),
    )
    // Sits 38 units inside the panel's left and top edges: 70..363 across and 859..1054 down. The
    // company image and styling follow the same merchant test as in the landscape panel.
    ArticleCard(
        x = x(70f),
        y = y(859f),
        width = x(293f),
        height = y(195f),
        image = companyArticleImage(merchant),
        title = "公司介绍",
        textScale = textScale,
        tag = "home_article_company_card",
        imageContentScale = if (merchant == "hopesen") ContentScale.Fit else ContentScale.Crop,
        cardBackground = if (merchant == "hopesen") Color(0xFFF8EACF) else Color.Transparent,
        gradientTopColor = if (merchant == "hopesen") Color(0x1257370B) else Color.Transparent,
        onClick = { onArticleClick(HomeArticle.COMPANY) },
    )
    // Ends at 680, leaving the same 38-unit inset on the right as on the left. The 24-unit gap to
    // the first card matches the feature card spacing.
    ArticleCard(
        x = x(387f),
        y = y(859f),
        width = x(293f),
        height = y(195f),
        image = R.drawable.article_diagnosis,
        title = "全息诊断技术",
        textScale = textScale,
        tag = "home_article_hologram_card",
        onClick = { onArticleClick(HomeArticle.HOLOGRAM) },
    )
}

/**
 * Image card with a darkening gradient and a white title at the bottom-left. All sizes scale by
 * textScale, and it is clickable only when onClick is non-null.
 */
@Composable
private fun ArticleCard(
    x: Dp,
    y: Dp,
    width: Dp,
    height: Dp,
    @DrawableRes image: Int,
    title: String,
    textScale: Float,
    tag: String,
    imageContentScale: ContentScale = ContentScale.Crop,
    cardBackground: Color = Color.Transparent,
    gradientTopColor: Color = Color.Transparent,
    onClick: (() -> Unit)? = null,
) {
    // At textScale 0.5 the corner radius is 3dp, the title is 9sp and the title inset is 7dp from
    // the left and 5dp up from the bottom.
    val shape = RoundedCornerShape(6.dp * textScale)
    // With a null onClick the card gets no click handling or Button role, so it becomes purely
    // decorative.
    val clickableModifier = if (onClick == null) Modifier else Modifier.clickable(
        role = Role.Button,
        onClick = onClick,
    )
    // clip comes before background and border, so both follow the rounded shape. The clickable is
    // applied last, inside the clip.
    Box(
        modifier = Modifier
            .offset(x, y)
            .size(width, height)
            .testTag(tag)
            .clip(shape)
            .background(cardBackground)
            .border(1.dp, CardBorder, shape)
            .then(clickableModifier),
    ) {
        // Uses the caller's content scale. With Fit, parts of cardBackground can show around the
        // image.
        Image(
            painter = painterResource(image),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize(),
            contentScale = imageContentScale,
        )
        // The gradient holds gradientTopColor over the top 35%, then blends to a translucent dark
        // brown at the bottom, under the white title. With the default transparent top, the upper
        // image is left untouched.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to gradientTopColor,
                        0.35f to gradientTopColor,
                        1f to Color(0xCC57370B),
                    ),
                ),
        )
        // The title is aligned to the bottom-left and moved right and up by the scaled inset. Two
        // lines at most, ending in an ellipsis when longer.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(14.dp * textScale, (-10).dp * textScale),
            color = Color.White,
            fontSize = 18.sp * textScale,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 25.sp * textScale,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * An exact, case-sensitive match on the HOPESEN merchant id selects that brand's image. Every
 * other value, including an empty string, gets the default company image.
 */
fun companyArticleImage(merchant: String): Int = when (merchant) {
    "hopesen" -> R.drawable.hopesen
    else -> R.drawable.article_company
}

// Bottom navigation bar: a weighted row of items when the scaled width exceeds the
// scaled height, otherwise a fixed-size box with items placed by offset.
@Composable
@Suppress("FunctionName")
fun BoxScope.MedicalBottomNavigation(
    selectedIndex: Int,
    onHomeClick: () -> Unit = {},
    onInquiryClick: () -> Unit = {},
    onDiagnosisClick: () -> Unit = {},
    onPrescriptionClick: () -> Unit = {},
    onPersonalReportsClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    x: (Float) -> Dp,
    y: (Float) -> Dp,
    textScale: Float,
    showReportNavigation: Boolean = true,
    showPrescriptionNavigation: Boolean = true,
) {
    // Items are built once per call. Hidden optional tabs are simply left out of the list, so both
    // branches below lay out only the visible ones.
    val navigationItems = homeNavigationItems(
        showReportNavigation,
        showPrescriptionNavigation,
        onInquiryClick,
        onDiagnosisClick,
        onPrescriptionClick,
        onPersonalReportsClick,
        onSettingsClick,
    )

    // Picks the weighted Row when the x mapping of 750 exceeds the y mapping of 1624. For example,
    // with x scale 1 and y scale 0.4, 750 > 649.6 and the Row is used. With equal scales the Box
    // branch is used.
    if (x(750f) > y(1624f)) {
        // In this branch the bar is a fixed 64dp tall and the items share the width equally
        // through weight(1f), independent of the design scale.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(64.dp)
                .background(Color(0xFFFFFBF0)),
        ) {
            // Selection and label weight compare selectedIndex with destinationIndex, so the right
            // tab stays marked even when optional tabs before it are hidden.
            navigationItems.forEach { item ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = selectedIndex == item.destinationIndex,
                            role = Role.Tab,
                            onClick = item.onClick,
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    NavigationIcon(
                        icon = item.icon,
                        modifier = Modifier.size(26.dp),
                    )
                    Text(
                        text = item.label,
                        modifier = Modifier.padding(top = 4.dp),
                        color = NavigationInk,
                        fontSize = 12.sp,
                        fontWeight = if (selectedIndex == item.destinationIndex) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    } else {
        // The Box branch takes its height from x(127f), so the bar scales with width like the
        // portrait design. Alignment to BottomCenter needs the BoxScope receiver, so this must be
        // called inside a Box.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .size(width = x(750f), height = x(127f))
                .background(Color(0xFFFFFBF0))
                .border(width = 0.5.dp, color = Color(0xFFF6EED6)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Item width depends on which optional tabs are shown.
            val itemWidth = homeNavigationItemWidth(
                totalWidth = 750f,
                showReport = showReportNavigation,
                showPrescription = showPrescriptionNavigation,
            )

            // Offsets use the position in the filtered list times the shared item width. With four
            // items of 187.5 units, the settings tab starts at 562.5.
            navigationItems.forEachIndexed { index, item ->
                NavigationItem(
                    modifier = Modifier.offset(x = x(index * itemWidth), y = 0.dp),
                    itemWidth = x(itemWidth),
                    label = item.label,
                    x = x,
                    y = y,
                    textScale = textScale,
                    navIcon = item.icon,
                    selected = selectedIndex == item.destinationIndex,
                    onClick = item.onClick,
                )
            }
        }
    }
}

/**
 * Shared ink colour for the tab icons, tab labels and the trial notice text.
 */
private val NavigationInk = Color(0xFF984800)

/**
 * Returns the visible tab labels in the same order as homeNavigationItems, so labels and items
 * match position by position. With showReport false and the default prescription, it gives four
 * labels.
 */
fun homeNavigationLabels(
    showReport: Boolean,
    showPrescription: Boolean = true,
): List<String> =
    buildList {
        add("问诊")
        add("望诊")
        if (showPrescription) add("方剂")
        if (showReport) add("报告")
        add("设置")
    }

/**
 * The order is fixed: inquiry, diagnosis, then optional prescription and report, then settings.
 * Each item carries a fixed destinationIndex from 0 to 4 that does not change when tabs before it
 * are hidden.
 */
private fun homeNavigationItems(
    showReport: Boolean,
    showPrescription: Boolean,
    onInquiryClick: () -> Unit,
    onDiagnosisClick: () -> Unit,
    onPrescriptionClick: () -> Unit,
    onPersonalReportsClick: () -> Unit,
    onSettingsClick: () -> Unit,
): List<HomeNavigationItem> =
    buildList {
        // Only the inquiry and diagnosis items reuse the home screen's feature card callbacks. The
        // other items take their own callbacks.
        add(HomeNavigationItem("问诊", MedicalNavIcon.INQUIRY, 0, onInquiryClick))
        add(HomeNavigationItem("望诊", MedicalNavIcon.DIAGNOSIS, 1, onDiagnosisClick))
        if (showPrescription) {
            add(HomeNavigationItem("方剂", MedicalNavIcon.PRESCRIPTION, 2, onPrescriptionClick))
        }
        if (showReport) {
            add(HomeNavigationItem("报告", MedicalNavIcon.REPORT, 3, onPersonalReportsClick))
        }
        add(HomeNavigationItem("设置", MedicalNavIcon.SETTINGS, 4, onSettingsClick))
    }

/**
 * One portrait tab with the icon on top and a single-line label below, in a box one item wide and
 * x(127) tall. Positions derive from 750-wide design units.
 */
@Composable
private fun NavigationItem(
    modifier: Modifier,
    itemWidth: Dp,
    label: String,
    x: (Float) -> Dp,
    y: (Float) -> Dp,
    textScale: Float,
    navIcon: MedicalNavIcon,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Icon size and top come from x, so they follow the width-based scale. At scale 0.5 the icon
    // is 27dp and sits 10.5dp from the top.
    val iconSize = x(54f)
    val iconTop = x(21f)
    val labelGap = 7f * textScale
    // The label top is icon top + icon size + gap. At scale 0.5 that is 10.5 + 27 + 3.5 = 41dp.
    // The gap uses textScale, so it matches the other values only when textScale equals the x
    // scale.
    val labelTop = navigationLabelTop(
        iconTop = iconTop.value,
        iconSize = iconSize.value,
        gap = labelGap,
    ).dp
    val weight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    // The caller's modifier, carrying the horizontal offset, comes first, then the fixed size and
    // the tab selection semantics.
    Box(
        modifier
            .size(itemWidth, x(127f))
            .selectable(
                selected = selected,
                role = Role.Tab,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Centred like the landscape icons: with a 75dp item and a 27dp icon, the left offset is
        // 24dp. Unselected icons are drawn at 0.78 alpha.
        NavigationIcon(
            icon = navIcon,
            modifier = Modifier
                .offset(x = (itemWidth - iconSize) / 2f, y = iconTop)
                .size(iconSize)
                .alpha(if (selected) 1f else 0.78f),
        )
        // softWrap false, a single line and no font padding keep the label inside its x(36)-tall
        // box at the computed top. A long label is cut off rather than wrapped.
        Text(
            label,
            Modifier
                .offset(x = 0.dp, y = labelTop)
                .size(itemWidth, x(36f)),
            color = NavigationInk,
            fontSize = (20f * textScale).sp,
            fontWeight = weight,
            textAlign = TextAlign.Center,
            lineHeight = (28f * textScale).sp,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

/**
 * Maps each MedicalNavIcon value to its canvas-drawn icon, and passes the modifier through so the
 * caller sets size, position and alpha.
 */
@Composable
private fun NavigationIcon(icon: MedicalNavIcon, modifier: Modifier = Modifier) {
    when (icon) {
        MedicalNavIcon.HOME -> HomeOutlineIcon(modifier)
        MedicalNavIcon.INQUIRY -> InquiryWaveIcon(modifier)
        MedicalNavIcon.DIAGNOSIS -> DiagnosisHeartIcon(modifier)
        MedicalNavIcon.PRESCRIPTION -> PrescriptionBooksIcon(modifier)
        MedicalNavIcon.REPORT -> ReportScrollIcon(modifier)
        MedicalNavIcon.SETTINGS -> SettingsGearIcon(modifier)
    }
}

// Two outlined books side by side; the right one carries two short marks near its top.
@Composable
private fun PrescriptionBooksIcon(modifier: Modifier = Modifier) {
    // The stroke is 5% of the smaller side with round caps and joins. On 100x100 that is 5, and
    // the left book spans 16..43 across and 14..86 down.
    Canvas(modifier) {
        val stroke = Stroke(
            width = size.minDimension * 0.05f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        // The right book (49..84 across, 10..86 down on 100x100) is taller than the left, and its
        // two marks run from 26 to 38 at x 58 and 74.
        val left = this.size.width * 0.16f
        val top = this.size.height * 0.14f
        val bookWidth = this.size.width * 0.27f
        val bookHeight = this.size.height * 0.72f
        drawRect(NavigationInk, Offset(left, top), Size(bookWidth, bookHeight), style = stroke)
        drawRect(
            NavigationInk,
            Offset(this.size.width * 0.49f, this.size.height * 0.10f),
            Size(this.size.width * 0.35f, this.size.height * 0.76f),
            style = stroke,
        )
        drawLine(
            NavigationInk,
            Offset(this.size.width * 0.58f, this.size.height * 0.26f),
            Offset(this.size.width * 0.58f, this.size.height * 0.38f),
            strokeWidth = stroke.width,
        )
        drawLine(
            NavigationInk,
            Offset(this.size.width * 0.74f, this.size.height * 0.26f),
            Offset(this.size.width * 0.74f, this.size.height * 0.38f),
            strokeWidth = stroke.width,
        )
    }
}

/**
 * Speech-frame icon: rounded top and bottom bracket lines with five vertical bars between them,
 * all as fractions of the canvas.
 */
@Composable
@Suppress("FunctionName")
private fun InquiryWaveIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val stroke = size.minDimension * 0.05f
        val style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Two open subpaths: the top frame from y 0.25 up to 0.06, and the bottom frame from 0.75
        // down to 0.94. Each has quadratic corners, and the middle of each side is left open for
        // the bars.
        val path = Path().apply {
            moveTo(w * 0.1f, h * 0.25f)
            lineTo(w * 0.1f, h * 0.15f)
            quadraticTo(w * 0.1f, h * 0.06f, w * 0.2f, h * 0.06f)
            lineTo(w * 0.8f, h * 0.06f)
            quadraticTo(w * 0.9f, h * 0.06f, w * 0.9f, h * 0.15f)
            lineTo(w * 0.9f, h * 0.25f)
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
                // Each bar spans 0.50 - ratio to 0.50 + ratio of the height. On 100x100 the centre
                // bar (ratio 0.34) runs from y 16 to 84, and the outer bars (0.26) from 24 to 76.
                drawLine(NavigationInk, Offset(x, h * (0.50f - ratio)), Offset(x, h * (ratio + 0.50f)), stroke, StrokeCap.Round)
            }
    }
}

/**
 * House outline icon with a short vertical stroke inside the door. The stroke is 5% of the smaller
 * side with the default cap.
 */
@Composable
@Suppress("FunctionName")
private fun HomeOutlineIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(
            width = 0.05f * size.minDimension
        )
        // Traced from the roof apex clockwise: right wall, then the door notch at 0.31..0.69 up to
        // 0.55, then the left wall. close() joins the left eave back to the apex.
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
            close()
        }
        drawPath(path = path, color = NavigationInk, style = stroke)
        // The butt cap keeps the line from passing the bottom edge at 0.98. On 100x100 it runs
        // from y 98 up to 74 at x 50.
        drawLine(
            NavigationInk,
            Offset(w * 0.50f, h * 0.98f),
            Offset(w * 0.50f, h * 0.74f),
            stroke.width,
            StrokeCap.Butt
        )
    }
}

// Two decorative icon composables (a heart for diagnosis and a scroll for reports)
// that draw their shapes on a canvas.

@Composable
private fun DiagnosisHeartIcon(modifier: Modifier = Modifier) {
    // Heart outline with a pulse line crossing its right side. The stroke is 5% of the smaller
    // side.
    Canvas(modifier = modifier) {
        val stroke = Stroke(
            width = size.minDimension * 0.05f,
        )
        // Four cubic segments: up the left lobe, into the top notch at (0.50, 0.24), over the
        // right lobe, then down to (0.86, 0.68). The path is not closed, so the right lower edge
        // stays open where the pulse line enters.
        val heart = Path().apply {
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
        // The pulse runs flat from x 0.56 at mid-height 0.60, peaks up to 0.50, dips to 0.70 and
        // returns to 0.60, ending at the right edge at 0.98.
        val pulse = Path().apply {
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

/**
 * Scroll outline with three text lines. Both sides curve inward between rounded ends, and every
 * coordinate is a fraction of the canvas.
 */
@Composable
private fun ReportScrollIcon(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val stroke = Stroke(
            width = size.minDimension * 0.05f,
        )
        // The outline is symmetric about the vertical centre: the left side bows in to 0.14 at
        // mid-height and the right side to 0.86. close() joins the last corner back to the start
        // at (0.10, 0.08).
        val scroll = Path().apply {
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

/**
 * Gear icon: a hub circle, a ring and eight radial teeth. All sizes are fractions of the smaller
 * side, and the stroke is 4.5% of it.
 */
@Composable
private fun SettingsGearIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = Stroke(width = size.minDimension * 0.045f)
        val center = Offset(size.width / 2f, size.height / 2f)
        val hubRadius = size.minDimension * 0.145f
        val toothInnerRadius = size.minDimension * 0.38f
        drawCircle(NavigationInk, radius = hubRadius, center = center, style = stroke)
        drawCircle(NavigationInk, radius = toothInnerRadius, center = center, style = stroke)
        // The teeth sit every 45 degrees, starting at angle 0, which points right. Because canvas
        // y grows downward, index 2 (90 degrees) points down. On 100x100 each tooth runs from
        // radius 38 to 47.
        repeat(8) { index ->
            val radians = Math.toRadians(index * 45.0)
            val dx = kotlin.math.cos(radians).toFloat()
            val dy = kotlin.math.sin(radians).toFloat()
            val start = Offset(center.x + dx * toothInnerRadius, center.y + dy * toothInnerRadius)
            val end = Offset(center.x + dx * size.minDimension * 0.47f, center.y + dy * size.minDimension * 0.47f)
            drawLine(NavigationInk, start, end, strokeWidth = stroke.width)
        }
    }
}

/**
 * Each helper multiplies a design value by a scale. For example, scaledDpX(0.5f, 300f) is 150dp.
 */
internal fun scaledDpX(sx: Float, x: Float): Dp = (sx * x).dp
internal fun scaledDpY(sy: Float, y: Float): Dp = (sy * y).dp
private fun landscapeScaledDp(scale: Float, base: Float): Dp = (scale * base).dp
/**
 * Returns the scaled value as a plain Float, so callers can subtract or add before converting to
 * dp. For example, scaled(0.5f, 1920f) is 960.
 */
private fun scaled(scale: Float, value: Float): Float = scale * value

/**
 * Three fixed navigation items plus the optional report and prescription items share the total width.
 */
fun homeNavigationItemWidth(
    totalWidth: Float,
    showReport: Boolean,
    showPrescription: Boolean
): Float = totalWidth / (3 + (if (showReport) 1 else 0) + if (showPrescription) 1 else 0)
/**
 * Adds icon top, icon size and gap in whatever unit the caller uses. For example, 21 + 54 + 7 =
 * 82, the same label offset the landscape bar uses in design units.
 */
fun navigationLabelTop(
    iconTop: Float,
    iconSize: Float,
    gap: Float
): Float = iconTop + iconSize + gap

/**
 * Landscape design values in 1920x1200 canvas units. Every use multiplies them by the uniform
 * scale from landscapeFillTransform before converting to dp.
 */
private const val LANDSCAPE_DESIGN_WIDTH_DP = 1920f
private const val LANDSCAPE_DESIGN_HEIGHT_DP = 1200f
private const val LANDSCAPE_HEADER_HEIGHT_DP = 270f
private const val LANDSCAPE_CONTENT_MARGIN_DP = 20f
private const val LANDSCAPE_HEADER_LOGO_WIDTH_DP = 326f
private const val LANDSCAPE_HEADER_LOGO_HEIGHT_DP = 167f
private const val LANDSCAPE_FEATURE_CARD_WIDTH_DP = 450f
private const val LANDSCAPE_FEATURE_CARD_HEIGHT_DP = 750f

/**
 * Builds the landscape screen on a gold backdrop with a cream band, and centres a canvas sized at
 * uniform scale that a graphics layer then stretches to fill the viewport. Everything inside the
 * canvas is positioned in canvas units times baseScale.
 */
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
    // Recomputed on every recomposition from the viewport size. At 2000x1200 it gives baseScale 1,
    // scaleX 1.0417 and scaleY 1.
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
        // Full-width cream band in viewport coordinates, from the scaled header height to the
        // viewport bottom, behind the canvas. At baseScale 1 and height 1200 it starts at 270 and
        // is 930 tall.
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
                    // The graphics layer stretches the drawing about the canvas centre without
                    // changing its measured size. At 2000x1200 the 1920-wide canvas, centred with
                    // 40dp on each side, is drawn 2000 wide.
                    scaleX = designTransform.scaleX
                    scaleY = designTransform.scaleY
                    transformOrigin = TransformOrigin.Center
                }
                .background(HeaderGold)
                .testTag("home_landscape_design_canvas"),
            contentAlignment = Alignment.TopStart
        ) {
            // Cream sheet from the 270-unit header line to the canvas bottom (930 units), with
            // 40-unit rounded top corners. It is the first child, so the header art and cards draw
            // over it.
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
            // The cloud fills the full 1920x270 header strip with FillBounds, which ignores its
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
            // The logo box is 326x167 units at 32,52, inside the 270-unit header.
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
            // 1405.5 + 514.5 = 1920, so the moon is flush with the right edge. It starts 22 units
            // above the canvas top and reaches 321, past the header line.
            Image(
                painter = painterResource(R.drawable.home_header_moon),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = scaled(baseScale, 1405.5f).dp, y = scaled(baseScale, -22f).dp)
                    .size(width = scaled(baseScale, 514.5f).dp, height = scaled(baseScale, 343f).dp)
                    .testTag("home_header_moon"),
                contentScale = ContentScale.FillBounds
            )
            // Drawn only for a non-null day count, centred near the top of the canvas: units
            // 711..1209 across and 87..183 down.
            trialRemainingDays?.let { remainingDays ->
                TrialNotice(
                    trialRemainingDays = remainingDays,
                    designScale = baseScale,
                    modifier = Modifier
                        .offset(x = scaled(baseScale, 711f).dp, y = scaled(baseScale, 87f).dp)
                        .size(width = scaled(baseScale, 498f).dp, height = scaled(baseScale, 96f).dp)
                )
            }
            // Cards are 450x750 units from y 295, so they end at 1045, above the bar at 1073. The
            // illustration is 385.205 units square at 151.029,452.805, so it reaches the card's
            // right edge.
            FeatureCard(
                x = scaled(baseScale, LANDSCAPE_CONTENT_MARGIN_DP).dp,
                y = scaled(baseScale, 295f).dp,
                width = scaled(baseScale, LANDSCAPE_FEATURE_CARD_WIDTH_DP).dp,
                height = scaled(baseScale, LANDSCAPE_FEATURE_CARD_HEIGHT_DP).dp,
                title = "AI小郎中",
                actionTag = "home_inquiry_action",
                subtitle = "AI小郎中，随时陪你聊健康",
                actionLabel = "去问诊",
                texture = R.drawable.home_card_texture,
                illustration = R.drawable.home_portrait_ai_consult,
                illustrationX = scaled(baseScale, 151.029f).dp,
                illustrationY = scaled(baseScale, 452.805f).dp,
                illustrationWidth = scaled(baseScale, 385.205f).dp,
                illustrationHeight = scaled(baseScale, 385.205f).dp,
                textScale = baseScale,
                horizontalScale = baseScale,
                verticalScale = baseScale,
                onClick = onAiConsultClick,
                illustrationTag = "home_inquiry_illustration",
            )
            // The second card starts at 494, 24 units after the first ends at 470. It ends at 944,
            // 32 units before the right panel at 976.
            FeatureCard(
                x = scaled(baseScale, 494f).dp,
                y = scaled(baseScale, 295f).dp,
                width = scaled(baseScale, LANDSCAPE_FEATURE_CARD_WIDTH_DP).dp,
                height = scaled(baseScale, LANDSCAPE_FEATURE_CARD_HEIGHT_DP).dp,
                title = "全息诊断",
                actionTag = "home_diagnosis_action",
                subtitle = "传照片→AI检测分析→出报告",
                actionLabel = "去望诊",
                texture = R.drawable.diagnosis_card_texture,
                illustration = R.drawable.home_portrait_holographic_diagnosis,
                illustrationX = scaled(baseScale, 151.029f).dp,
                illustrationY = scaled(baseScale, 452.805f).dp,
                illustrationWidth = scaled(baseScale, 385.205f).dp,
                illustrationHeight = scaled(baseScale, 385.205f).dp,
                textScale = baseScale,
                horizontalScale = baseScale,
                verticalScale = baseScale,
                onClick = onDiagnosisClick,
                illustrationTag = "home_diagnosis_illustration",
            )
            // remember keyed on baseScale keeps the same lambda instance until the scale changes,
            // so recompositions pass an unchanged function to the panel.
            val scaleDp = remember(baseScale) { { value: Float -> scaled(baseScale, value).dp } }
            LandscapeRightPanel(
                merchantId = merchant,
                s = scaleDp,
                designScale = baseScale,
                onArticleClick = onArticleClick
            )
            // This is a separate remembered lambda with the same body, so the bar and the panel
            // each keep a stable converter tied to baseScale.
            val navigationScaleDp = remember(baseScale) { { value: Float -> scaled(baseScale, value).dp } }
            LandscapeBottomNavigation(
                toDp = navigationScaleDp,
                scale = baseScale,
                onInquiryClick = onAiConsultClick,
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
