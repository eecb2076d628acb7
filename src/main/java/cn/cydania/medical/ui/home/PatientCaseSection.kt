/*
 * Renders a tappable header strip over a list of case cards built from patientCases, with the
 * header toggling whether the list is shown. The header owns the expanded flag and passes it to
 * the chevron, which flips its drawing with it, while the list is composed only when expanded.
 * Each size, padding and font size inside the header, cards and chevron is multiplied by
 * textScale, whereas section width, header height and top spacing arrive already scaled.
 */
package cn.cydania.medical.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared ink colour for the header title, both card text lines and the chevron strokes.
 */
private val CaseInk = Color(0xFF33241D)

private val CaseCardBackground = Color(0xFFFFFCF7)

private val CaseCardBorder = Color(0xFFF4CFA5)

/**
 * Stateful, collapsible "患者案例精选" block.
 *
 * The internal expanded/collapsed flag uses `rememberSaveable`, so it survives
 * configuration changes and process restoration. Layout metrics are multiplied by
 * [textScale]. When the section is expanded, [contentViewportHeight] sets the visible
 * height of the scrollable case list.
 *
 * @param sectionWidth Outer width of the section.
 * @param headerHeight Scaled height of the section header strip.
 * @param contentTopSpacing Scaled gap between the header and the expanded case list.
 * @param textScale Proportional scale factor applied to every inner metric.
 * @param contentViewportHeight Visible height of the scrollable case list when expanded;
 *   `null` leaves the list unbounded and not scrollable.
 */
@Composable
fun PatientCaseSection(
    sectionWidth: Dp,
    headerHeight: Dp,
    contentTopSpacing: Dp,
    textScale: Float,
    contentViewportHeight: Dp? = null,
    modifier: Modifier = Modifier,
) {
    // Starts expanded; the header's click handler inverts it, which recomposes both the chevron
    // and the if block below.
    var expanded by rememberSaveable { mutableStateOf(true) }
    // Example: textScale 1.5 gives a 21dp corner radius.
    val headerShape = RoundedCornerShape(14.dp * textScale)
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The whole strip is the click target, not just the chevron; its test tag lets UI tests
        // find and tap it.
        Box(
            modifier = Modifier
                .size(width = sectionWidth, height = headerHeight)
                .background(Color(0xFFF8E3BC), headerShape)
                .clickable(
                    role = Role.Button,
                    onClick = { expanded = !expanded },
                )
                .testTag("patient_case_header"),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = "患者案例精选",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 20.dp * textScale),
                color = CaseInk,
                fontSize = (32f * textScale).sp,
                fontWeight = FontWeight.Medium,
            )
            PatientCaseChevron(
                expanded = expanded,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 18.dp * textScale)
                    .size(18.dp * textScale),
            )
        }

        // When collapsed, neither the spacer nor the list is composed, so the list's scroll state
        // leaves composition with it and scrolling restarts at the top on re-expand.
        if (expanded) {
            Spacer(Modifier.height(contentTopSpacing))
            // Height comes before verticalScroll so the scroll container is fixed to the viewport
            // while its cards are measured at full length inside it; with null, the bare Modifier
            // adds nothing and the column takes its full height.
            val boundedContentModifier = if (contentViewportHeight != null) {
                Modifier
                    .height(contentViewportHeight)
                    .verticalScroll(rememberScrollState())
            } else {
                Modifier
            }
            // Width is pinned to sectionWidth so the cards line up with the header above them.
            PatientCaseContent(
                textScale = textScale,
                modifier = Modifier
                    .width(sectionWidth)
                    .then(boundedContentModifier)
                    .testTag("patient_case_content"),
            )
        }
    }
}

@Composable
private fun PatientCaseContent(
    textScale: Float,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        patientCases.forEachIndexed { index, patientCase ->
            PatientCaseCard(patientCase = patientCase, textScale = textScale)
            // Spacers go only between cards, so a single case gets none and an empty list draws
            // nothing.
            if (index != patientCases.lastIndex) {
                Spacer(Modifier.height(26.dp * textScale))
            }
        }
    }
}

@Composable
private fun PatientCaseCard(
    patientCase: PatientCase,
    textScale: Float,
    modifier: Modifier = Modifier,
) {
    val cardShape = RoundedCornerShape(23.dp * textScale)
    // Background and border share cardShape so the border follows the rounded corners; padding
    // comes after both, insetting the text inside the painted card. The tag embeds the case name,
    // so two cases with the same name share a tag.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("patient_case_card_${patientCase.name}")
            .background(CaseCardBackground, cardShape)
            .border(2.dp * textScale, CaseCardBorder, cardShape)
            .padding(
                start = 25.dp * textScale,
                top = 28.dp * textScale,
                end = 25.dp * textScale,
                bottom = 35.dp * textScale,
            ),
    ) {
        // Name and age are joined by a full-width comma on one bold line.
        Text(
            text = "${patientCase.name}，${patientCase.age}",
            color = CaseInk,
            fontSize = (30f * textScale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (36f * textScale).sp,
        )
        Spacer(Modifier.height(22.dp * textScale))
        Text(
            text = patientCase.content,
            color = CaseInk,
            fontSize = (28f * textScale).sp,
            lineHeight = (44f * textScale).sp,
        )
    }
}

@Composable
private fun PatientCaseChevron(
    expanded: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Stroke is a tenth of the smaller side: an 18dp box at textScale 1 gives a 1.8dp line.
        val stroke = size.minDimension * 0.1f
        // Expanded puts both ends low (65% down) and the middle high (35%), drawing an upward
        // caret; collapsed swaps them into a downward one.
        val left = Offset(size.width * 0.2f, if (expanded) size.height * 0.65f else size.height * 0.35f)
        val middle = Offset(size.width * 0.5f, if (expanded) size.height * 0.35f else size.height * 0.65f)
        // The right end reuses the left end's y so the caret stays symmetric.
        val right = Offset(size.width * 0.8f, left.y)
        drawLine(CaseInk, left, middle, strokeWidth = stroke)
        drawLine(CaseInk, middle, right, strokeWidth = stroke)
    }
}
