/*
 * Draws a rounded, bordered card for one diagnosis step: a guide picture at the top left and, to
 * its right, a bold title and the step's guidance text. Every offset, size and radius is a design
 * value multiplied by scale, and the picture comes from diagnosisGuideDrawable using both step and
 * gender.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 诊断步骤的拍摄示意图卡片，所有尺寸按 scale 等比缩放。
@Composable
fun DiagnosisGuidanceCard(
    step: DiagnosisStep,
    scale: Float,
    modifier: Modifier = Modifier,
    gender: DiagnosisGender? = null,
) {
    // Turns a design value into dp by multiplying by scale; at scale 0.5, s(120f) gives a 60dp
    // thumbnail.
    fun s(value: Float): Dp = (value * scale).dp

    // Clipping and border share one corner radius, so the content is cut to the same curve the
    // outline draws.
    Box(
        modifier = modifier
            .testTag("diagnosis_guidance_card")
            .clip(RoundedCornerShape(s(15.5f)))
            .border(BorderStroke(s(1f), GuidanceBorder), RoundedCornerShape(s(15.5f))),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(diagnosisGuideDrawable(step, gender)),
            contentDescription = "${step.displayName}拍摄示意图",
            contentScale = if (step == DiagnosisStep.FACE && gender != null) {
                ContentScale.Fit
            } else {
                ContentScale.Crop
            },
            modifier = Modifier
                .offset(x = s(31.5f), y = s(30.5f))
                .size(s(120f))
                .testTag("diagnosis_guidance_thumbnail")
                .clip(RoundedCornerShape(s(16f)))
                .background(GuidanceThumbnail),
        )
        Text(
            text = "${step.displayName}拍摄示意图",
            color = GuidanceInk,
            fontSize = (28f * scale).coerceAtLeast(15f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.offset(x = s(177.06f), y = s(27.92f)),
        )
        Text(
            text = step.guidance,
            color = GuidanceInk,
            fontSize = (20f * scale).coerceAtLeast(12f).sp,
            lineHeight = (32f * scale).coerceAtLeast(18f).sp,
            modifier = Modifier
                .offset(x = s(177.04f), y = s(77.74f))
                .size(width = s(480f), height = s(88f)),
        )
    }
}

private val GuidanceInk = Color(0xFF8D5B23)
private val GuidanceBorder = Color(0xFFD9AC7B)
private val GuidanceThumbnail = Color(0xFFF8D5C2)
