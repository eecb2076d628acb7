/*
 * Lays out a scaled triage desk with one comprehensive-diagnosis card and ten category cards, then
 * routes a tap through optional gender and age-group dialogs to one of the caller's start
 * callbacks. Every position and size is written in design units and converted to Dp by a scale
 * taken from the window's width and, in landscape, its height. Four saveable state values drive
 * the dialogs. A gender dialog sets the chosen gender and a pending category title, and the
 * age-group dialog shows whenever a title is pending. When an age group is picked, the title
 * selects the callback, and for ordinary categories the protocol's report chooses between the
 * plain, lip and specialty starts.
 */
package cn.cydania.medical.ui.triage

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.cydania.medical.R
import cn.cydania.medical.ui.diagnosis.DiagnosisAgeGroup
import cn.cydania.medical.ui.diagnosis.DiagnosisGender
import cn.cydania.medical.ui.diagnosis.DiagnosisStep
import cn.cydania.medical.ui.diagnosis.SpecialtyDiagnosisReport
import cn.cydania.medical.ui.medicalScreenInsets
import cn.cydania.medical.ui.reports.PersonalReportsHeader

/**
 * Palette shared by the screen and its dialogs; PageGold fills both the outer page and the
 * scrollable design canvas.
 */
private val PageGold = Color(0xFFE8B473)
private val CardCream = Color(0xFFFFFCF7)
private val Ink = Color(0xFF17211F)
private val Muted = Color(0xFF98A5A5)
private val Gold = Color(0xFFC09351)

/**
 * Pairs the icon at each index with the protocol at the same index of triageDiagnosisProtocols, so
 * both lists must stay in the same order; if the protocol list has fewer than ten entries,
 * building this list throws when the property is first initialized.
 */
private val categories = listOf(
    R.drawable.triage_heart,
    R.drawable.triage_hypertension,
    R.drawable.triage_lung,
    R.drawable.triage_depression,
    R.drawable.triage_genitourinary_portrait,
    R.drawable.triage_gynecology_portrait,
    R.drawable.triage_hemorrhoid,
    R.drawable.triage_symptom,
    R.drawable.triage_lipid,
    R.drawable.triage_toxoplasma,
).mapIndexed { index, icon -> TriageCategory(triageDiagnosisProtocols[index], icon) }

/**
 * Callers receive only the final choice: onAgeGroupSelected fires first with the age label, then
 * one start callback. diagnosisEnabled turns off card clicks and makes the age dialog ignore
 * picks.
 */
@Composable
fun TriageDeskScreen(
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = {},
    diagnosisEnabled: Boolean = true,
    onStartDiagnosisClick: (List<DiagnosisStep>) -> Unit = {},
    onStartComprehensiveDiagnosisClick: (DiagnosisGender) -> Unit = {},
    onStartSymptomDiagnosisClick: (DiagnosisGender) -> Unit = {},
    onStartLipDiagnosisClick: (ageGroup: String) -> Unit = {},
    onStartSpecialtyDiagnosisClick: (
        steps: List<DiagnosisStep>,
        report: SpecialtyDiagnosisReport,
    ) -> Unit = { _, _ -> },
    onAgeGroupSelected: (String) -> Unit = {},
) {
    // Held with rememberSaveable so an open dialog and a half-finished choice survive recreation
    // such as rotation. A non-null pendingCategory shows the age dialog, and selectedGender gets a
    // value only from the gender dialogs.
    var comprehensiveGenderOpen by rememberSaveable { mutableStateOf(false) }
    var symptomGenderOpen by rememberSaveable { mutableStateOf(false) }
    var pendingCategory by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedGender by rememberSaveable { mutableStateOf<DiagnosisGender?>(null) }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(PageGold)
            .medicalScreenInsets(),
    ) {
        // Wider-than-tall windows use the 1920×1200 landscape design, fitted by the tighter axis;
        // otherwise the 756-wide portrait design is fitted to width alone.
        val isLandscape = maxWidth > maxHeight
        // Example: a 1280×600 dp window gives min(0.667, 0.5) = 0.5, while a 378 dp portrait width
        // gives 378 / 756 = 0.5.
        val scale = if (isLandscape) {
            minOf(maxWidth / 1920f, maxHeight / 1200f).value
        } else {
            maxWidth.value / 756f
        }

        // Converts a design-space length into Dp for the current scale.
        fun s(value: Float): Dp = (value * scale).dp

        // Centers the 1920-unit landscape design horizontally: with a 1280 dp width and scale 0.5
        // the design is 960 dp wide, so contentLeft = 160 dp. Portrait fills the width, so it
        // needs no margin.
        val contentLeft = if (isLandscape) (maxWidth - 1920.dp.times(scale)) / 2f else 0.dp
        // The header follows its own 750×1624 portrait design, scaled separately on each axis, and
        // its text uses the smaller factor so it cannot outgrow either axis.
        val headerScale = if (isLandscape) scale else maxWidth.value / 750f
        val headerVerticalScale = if (isLandscape) headerScale else maxHeight.value / 1624f
        Column(modifier = Modifier.fillMaxSize()) {
            PersonalReportsHeader(
                onBackClick = onBackClick,
                x = { value -> (value * headerScale).dp },
                y = { value -> (value * headerVerticalScale).dp },
                textScale = minOf(headerScale, headerVerticalScale),
                title = "分诊台",
                useBunnerBranding = isLandscape,
            )
            // Takes the height left under the header and scrolls vertically when the fixed-height
            // design canvas is taller than that.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Fixed design canvas, 692 units tall in landscape and 1368 in portrait; the hero
                // and cards are placed inside it by absolute offsets from its top-left corner.
                Box(
                    modifier = Modifier
                        .size(
                            width = this@BoxWithConstraints.maxWidth,
                            height = s(if (isLandscape) 692f else 1368f),
                        )
                        .background(PageGold),
                    contentAlignment = Alignment.TopStart,
                ) {
                // Hero left and width keep it centered in the design, since 240 + 1440 + 240 =
                // 1920 in landscape and 35 + 686 + 35 = 756 in portrait. Its tap only opens the
                // comprehensive gender dialog.
                DiagnosisHero(
                    s = ::s,
                    scale = scale,
                    enabled = diagnosisEnabled,
                    onStartDiagnosisClick = { comprehensiveGenderOpen = true },
                    left = if (isLandscape) contentLeft + s(240f) else s(35f),
                    width = s(if (isLandscape) 1440f else 686f),
                    contentLeft = s(if (isLandscape) 61f else 29f),
                    portraitLeft = s(if (isLandscape) 1252f else 473f),
                )
                // Positions are in design units and indexed in step with categories, so the list
                // must hold at least as many entries as there are categories.
                val positions = triageCardPositions(isLandscape)
                categories.forEachIndexed { index, category ->
                    val position = positions[index]
                    // Only landscape x values get the centering margin; y needs none because the
                    // canvas is top-aligned.
                    val left = if (isLandscape) contentLeft + s(position.x) else s(position.x)
                    val top = s(position.y)
                    // In landscape the cards at index 4 and 5 are double width (708 units) and the
                    // rest 342; in portrait every card is 331 units.
                    val width = s(
                        when {
                            isLandscape && index in 4..5 -> 708f
                            isLandscape -> 342f
                            else -> 331f
                        },
                    )
                    CategoryCard(
                        category = category,
                        x = left,
                        y = top,
                        width = width,
                        height = s(150f),
                        scale = scale,
                        enabled = diagnosisEnabled,
                        onClick = {
                            if (category.title == "病症") {
                                // The card titled 病症 asks for gender first, as the hero card does.
                                symptomGenderOpen = true
                            } else {
                                // Other categories skip gender: any stale gender is cleared and
                                // the age dialog opens at once for this title.
                                selectedGender = null
                                pendingCategory = category.title
                            }
                        },
                    )
                }
                }
            }
        }
        // The comprehensive dialog marks 全息诊断 as pending together with the gender, so the age
        // dialog that follows can pass the gender on; dismissing it only closes it.
        if (comprehensiveGenderOpen) {
            GenderSelectionDialog(
                testTagPrefix = "comprehensive",
                onSelect = { gender ->
                    comprehensiveGenderOpen = false
                    selectedGender = gender
                    pendingCategory = "全息诊断"
                },
                onDismiss = { comprehensiveGenderOpen = false },
            )
        }
        // Same flow for the 病症 card, under its own test tag prefix.
        if (symptomGenderOpen) {
            GenderSelectionDialog(
                testTagPrefix = "symptom",
                onSelect = { gender ->
                    symptomGenderOpen = false
                    selectedGender = gender
                    pendingCategory = "病症"
                },
                onDismiss = { symptomGenderOpen = false },
            )
        }
        // The age dialog stays composed while a title is pending. For 全息诊断 and 病症 the gender was
        // stored in the same handler that set the title, so requireNotNull finds it. Dismissing
        // clears both values so the next flow starts clean.
        pendingCategory?.let { title ->
            AgeGroupSelectionDialog(
                landscape = isLandscape,
                onSelect = { ageGroup ->
                    // Consume the selection only once, while this category is still pending.
                    if (!diagnosisEnabled || pendingCategory != title) return@AgeGroupSelectionDialog
                    val selectedDiagnosisGender = selectedGender
                    pendingCategory = null
                    selectedGender = null
                    onAgeGroupSelected(ageGroup)
                    when (title) {
                        "全息诊断" -> onStartComprehensiveDiagnosisClick(requireNotNull(selectedDiagnosisGender))
                        "病症" -> onStartSymptomDiagnosisClick(requireNotNull(selectedDiagnosisGender))
                        else -> {
                            // Looks the protocol up by title; first throws NoSuchElementException
                            // when no category matches and takes the earliest on duplicates, so
                            // card titles must be unique.
                            val protocol = categories.first { it.title == title }.protocol
                            // A null report starts the plain step list, LIP hands over only the
                            // age label, and any other report starts the specialty flow with the
                            // protocol's steps.
                            when (val report = protocol.report) {
                                null -> onStartDiagnosisClick(protocol.steps)
                                SpecialtyDiagnosisReport.LIP -> onStartLipDiagnosisClick(ageGroup)
                                else -> onStartSpecialtyDiagnosisClick(protocol.steps, report)
                            }
                        }
                    }
                },
                onDismiss = {
                    pendingCategory = null
                    selectedGender = null
                },
            )
        }
    }
}

/**
 * Splits the age groups, in enum order, into rows of five for landscape or three for portrait; the
 * last row holds the remainder, so seven groups would give rows of 3, 3 and 1 in portrait.
 */
internal fun ageGroupRows(landscape: Boolean): List<List<DiagnosisAgeGroup>> {
    return DiagnosisAgeGroup.entries.chunked(if (landscape) 5 else 3)
}

@Composable
private fun AgeGroupSelectionDialog(
    landscape: Boolean,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets the card grow to the 640 dp cap instead of the
    // system dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Modifier order matters here: the outer padding sits outside the clip as a margin, and
        // the inner padding comes after verticalScroll so it scrolls with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(CardCream)
                // Keep every age group reachable on short windows.
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 20.dp)
                .testTag("age_group_dialog"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "请选择年龄段",
                color = Gold,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Portrait columns shrink to a third of the available width when that is under 112
                // dp, so three always fit; 300 dp gives 100 dp each. Landscape keeps 112 dp and
                // relies on the row's horizontal scroll.
                val columnWidth = if (landscape) 112.dp else minOf(112.dp, maxWidth / 3f)
                Column(modifier = Modifier.fillMaxWidth()) {
                    ageGroupRows(landscape).forEach { row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                // Landscape rows hold five groups and scroll horizontally;
                                // portrait rows hold three.
                                .then(if (landscape) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
                                .padding(top = 16.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each cell reports the group's label string, which is the value later
                            // passed to onAgeGroupSelected and onStartLipDiagnosisClick.
                            row.forEach { group ->
                                Column(
                                    modifier = Modifier
                                        .width(columnWidth)
                                        .padding(horizontal = 4.dp)
                                        .clip(RoundedCornerShape(18.dp))
                                        .clickable(role = Role.Button) { onSelect(group.label) }
                                        .padding(vertical = 8.dp)
                                        .testTag("age_group_${group.label}"),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Image(
                                        painter = painterResource(group.icon),
                                        contentDescription = group.label,
                                        modifier = Modifier.size(96.dp),
                                        contentScale = ContentScale.Fit,
                                    )
                                    Text(
                                        text = group.label,
                                        color = Color(0xFF984800),
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Medium,
                                        // Keep each age label on a single line.
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows two equal-width choices; the prefix namespaces the test tags so the comprehensive and
 * symptom dialogs stay distinct. Unlike the age dialog, it keeps the platform default width.
 */
@Composable
private fun GenderSelectionDialog(
    testTagPrefix: String,
    onSelect: (DiagnosisGender) -> Unit,
    onDismiss: () -> Unit,
) {
    val maleDescription = "男科疾病男性图标"
    val femaleDescription = "女性疾病女性图标"
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(CardCream)
                .padding(horizontal = 24.dp, vertical = 28.dp)
                .testTag("${testTagPrefix}_gender_dialog"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "请选择性别",
                color = Gold,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Both choices take weight 1 and split the row in halves; their icons reuse the
                // genitourinary and gynecology category drawables.
                GenderChoice(
                    gender = DiagnosisGender.MAN,
                    label = "男性",
                    icon = R.drawable.triage_genitourinary_portrait,
                    iconDescription = maleDescription,
                    testTagPrefix = testTagPrefix,
                    modifier = Modifier.weight(1f),
                    onSelect = onSelect,
                )
                GenderChoice(
                    gender = DiagnosisGender.WOMAN,
                    label = "女性",
                    icon = R.drawable.triage_gynecology_portrait,
                    iconDescription = femaleDescription,
                    testTagPrefix = testTagPrefix,
                    modifier = Modifier.weight(1f),
                    onSelect = onSelect,
                )
            }
        }
    }
}

/**
 * The whole tile is the tap target; its tag joins the prefix and the gender's apiValue, so the
 * prefix symptom gives symptom_gender_ followed by that value.
 */
@Composable
private fun GenderChoice(
    gender: DiagnosisGender,
    label: String,
    @DrawableRes icon: Int,
    iconDescription: String,
    testTagPrefix: String,
    modifier: Modifier,
    onSelect: (DiagnosisGender) -> Unit,
) {
    Column(
        modifier = modifier
            .height(142.dp)
            .clip(RoundedCornerShape(18.dp))
            .clickable(role = Role.Button) { onSelect(gender) }
            .testTag("${testTagPrefix}_gender_${gender.apiValue}"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = iconDescription,
            modifier = Modifier.size(104.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = label,
            color = Ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Every inner position goes through s, and font sizes multiply scale directly. The card and its
 * button both call onStartDiagnosisClick, so a tap anywhere behaves alike, and enabled turns both
 * off.
 */
@Composable
private fun DiagnosisHero(
    s: (Float) -> Dp,
    scale: Float,
    enabled: Boolean,
    onStartDiagnosisClick: () -> Unit,
    left: Dp,
    width: Dp,
    contentLeft: Dp,
    portraitLeft: Dp,
) {
    val shape = RoundedCornerShape(s(24f))
    // Only x is offset, so the card sits at the top of the canvas. clip comes before the
    // background and children, so the rounded shape also trims the portrait, which at 196 units
    // runs past the 170-unit card height.
    Box(
        modifier = Modifier
            .offset(left)
            .size(width = width, height = s(170f))
            .testTag("triage_comprehensive_card")
            .clip(shape)
            .background(CardCream)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onStartDiagnosisClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The texture fills the card behind the text at 26% opacity and is decorative, so it has
        // no content description.
        Image(
            painter = painterResource(R.drawable.diagnosis_card_texture),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(0.26f),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = "全息诊断",
            modifier = Modifier.offset(contentLeft, s(20f)),
            color = Color(0xFF33241D),
            fontSize = (32f * scale).sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "筛查一步到位，报告详细又准确",
            modifier = Modifier.offset(contentLeft, s(64f)),
            color = Color(0xFF807D71),
            fontSize = (22f * scale).sp,
        )
        Box(
            modifier = Modifier
                .offset(contentLeft, s(109f))
                .size(width = s(185f), height = s(44f))
                .clip(RoundedCornerShape(s(22f)))
                .background(Gold)
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onStartDiagnosisClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "去诊断",
                color = Color.White,
                fontSize = (21f * scale).sp,
            )
            // The chevron sits 15 design units in from the button's right edge; its stroke stays 2
            // dp whatever the scale.
            Canvas(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .offset(x = (-15f * scale).dp)
                    .size((12f * scale).dp),
            ) {
                // An open path from the top-left at 20% width to the right-middle at 80% and back
                // to the bottom-left, stroked as a right-pointing arrowhead.
                val path = Path().apply {
                    moveTo(size.width * 0.2f, 0f)
                    lineTo(size.width * 0.8f, size.height * 0.5f)
                    lineTo(size.width * 0.2f, size.height)
                }
                drawPath(
                    path = path,
                    color = Color.White,
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }
        // The portrait is clipped to a circle and overlaid by a canvas with the same offset and
        // size, so the drawn frame lines up with the image.
        Image(
            painter = painterResource(R.drawable.home_portrait_holographic_diagnosis),
            contentDescription = null,
            modifier = Modifier.offset(portraitLeft, s(0f)).size(s(196f)).clip(CircleShape),
            contentScale = ContentScale.Fit,
        )
        Canvas(modifier = Modifier.offset(portraitLeft, s(0f)).size(s(196f))) {
            val glow = Color(0xFFE5BC7C)
            // Ring radius is 48% of the smaller side, leaving a margin of 2% of that side to the
            // canvas edge.
            drawCircle(
                color = glow.copy(alpha = 0.38f),
                radius = size.minDimension * 0.48f,
                style = Stroke(width = 2.dp.toPx()),
            )
            // A horizontal line across the middle at 52% height, spanning 24% to 76% of the width.
            drawLine(
                color = glow.copy(alpha = 0.65f),
                start = Offset(size.width * 0.24f, size.height * 0.52f),
                end = Offset(size.width * 0.76f, size.height * 0.52f),
                strokeWidth = 2.dp.toPx(),
            )
            // Four L-shaped brackets at the corners of the box from 30% to 70% across and 21% to
            // 69% down; each moveTo starts a new bracket, so no line joins them.
            val corner = Path().apply {
                moveTo(size.width * 0.3f, size.height * 0.29f)
                lineTo(size.width * 0.3f, size.height * 0.21f)
                lineTo(size.width * 0.39f, size.height * 0.21f)
                moveTo(size.width * 0.61f, size.height * 0.21f)
                lineTo(size.width * 0.7f, size.height * 0.21f)
                lineTo(size.width * 0.7f, size.height * 0.29f)
                moveTo(size.width * 0.3f, size.height * 0.61f)
                lineTo(size.width * 0.3f, size.height * 0.69f)
                lineTo(size.width * 0.39f, size.height * 0.69f)
                moveTo(size.width * 0.61f, size.height * 0.69f)
                lineTo(size.width * 0.7f, size.height * 0.69f)
                lineTo(size.width * 0.7f, size.height * 0.61f)
            }
            drawPath(corner, glow, style = Stroke(width = 3.dp.toPx()))
        }
    }
}

/**
 * Places a category tile at absolute x and y inside the canvas; text offsets, font sizes and
 * corner radius all multiply scale, so the tile keeps its proportions.
 */
@Composable
private fun CategoryCard(
    category: TriageCategory,
    x: Dp,
    y: Dp,
    width: Dp,
    height: Dp,
    scale: Float,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The test tag uses the category title, for example triage_card_病症.
    Box(
        modifier = Modifier
            .offset(x, y)
            .size(width = width, height = height)
            .testTag("triage_card_${category.title}")
            .clip(RoundedCornerShape((24f * scale).dp))
            .background(CardCream)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = category.title,
            modifier = Modifier.offset((24f * scale).dp, (18f * scale).dp),
            color = Ink,
            fontSize = (30f * scale).sp,
            fontWeight = FontWeight.Bold,
        )
        // A lineHeight of 42 for a 28 font gives 1.5 line spacing when the subtitle wraps.
        Text(
            text = category.subtitle,
            modifier = Modifier.offset((24f * scale).dp, (66f * scale).dp),
            color = Muted,
            fontSize = (28f * scale).sp,
            lineHeight = (42f * scale).sp,
        )
        // The icon is anchored bottom-right, then moved 10 units left and 6 down, so its lower
        // edge passes the tile edge and is trimmed by the tile's clip.
        Image(
            painter = painterResource(category.icon),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset((-10f * scale).dp, (6f * scale).dp)
                .size((112f * scale).dp),
            contentScale = ContentScale.Fit,
        )
    }
}
