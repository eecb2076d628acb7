package cn.cydania.medical.ui.home

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CardCream = Color(0xFFFFFCF7)
private val CardBorder = Color(0xFFEBE0C2)
private val Ink = Color(0xFF33241D)
private val MutedInk = Color(0xFF797363)
private val Accent = Color(0xFFC88C40)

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
    // Corners and shadow follow textScale, not the axis scales, e.g. 0.5 gives 6dp corners.
    val cornerRadius = 12.dp * textScale
    // Explicit sizes are used as given. Only the defaults are scaled, e.g. 114dp * 0.5 = 57dp.
    val resolvedActionButtonWidth = actionButtonWidth ?: 114.dp * horizontalScale
    val resolvedActionButtonHeight = actionButtonHeight ?: 54.dp * verticalScale
    val resolvedActionButtonY = actionButtonY ?: 217.dp * verticalScale
    val resolvedSubtitleHeight = subtitleHeight ?: 66.dp * verticalScale
    // Font sizes use both factors, e.g. 0.5 * 1.2 = 0.6, so the title is 28 * 0.6 = 16.8sp.
    val effectiveTextScale = textScale * typographyScaleMultiplier

    // Order matters: shadow comes before clip so it is drawn outside the rounded shape, and
    // clickable comes after clip so the press ripple stays inside the corners.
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
        Image(
            painter = painterResource(texture),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (illustrationIsCircle) 0.18f else 0.20f),
            contentScale = ContentScale.Crop
        )

        Text(
            text = title,
            modifier = Modifier.offset(x = 32.dp * horizontalScale, y = 56.dp * verticalScale),
            color = Ink,
            fontSize = (28 * effectiveTextScale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (38 * effectiveTextScale).sp
        )
        // The fixed box keeps a long subtitle from pushing into the button below.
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

        // The button has its own clickable with the same onClick. A tap inside it is handled
        // there, not by the card, and both paths run the same action.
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

        val illustrationModifier = Modifier
            .offset(x = illustrationX, y = illustrationY)
            .size(width = illustrationWidth, height = illustrationHeight)
        // Drawn after the texts and button, so the illustration sits on top of them wherever they
        // overlap.
        Image(
            painter = painterResource(illustration),
            contentDescription = null,
            modifier = illustrationModifier
                .then(if (illustrationTag != null) Modifier.testTag(illustrationTag) else Modifier)
                .then(if (illustrationIsCircle) Modifier.clip(CircleShape) else Modifier),
            contentScale = ContentScale.Fit
        )
        if (illustrationIsCircle) {
            // Reuses the unclipped, untagged modifier so the overlay covers exactly the
            // illustration's bounds without taking its test tag.
            DiagnosisScannerOverlay(modifier = illustrationModifier)
        }
    }
}
