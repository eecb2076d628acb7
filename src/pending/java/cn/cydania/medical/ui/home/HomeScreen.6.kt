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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cydania.medical.R

private val CardBorder = Color(0xFFEBE0C2)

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
    // Corners scale with the text; textScale 1.5 gives 9.dp.
    val shape = RoundedCornerShape(6.dp * textScale)
    // Without onClick the card is not focusable and is not announced as a button.
    val clickableModifier = if (onClick == null) Modifier else Modifier.clickable(
        role = Role.Button,
        onClick = onClick,
    )
    // clip comes before background, so the fill stays inside the rounded shape. clickable comes
    // last, so its ripple is clipped to the same corners.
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
        Image(
            painter = painterResource(image),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize(),
            contentScale = imageContentScale,
        )
        // The top 35% keeps one flat colour, then it fades to translucent brown at the bottom so
        // the white title stays readable. The default transparent top leaves the image untouched
        // there.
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
        // Insets also scale; two lines at most, then an ellipsis.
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
 * Any other merchant falls back to the generic company image.
 */
fun companyArticleImage(merchant: String): Int = when (merchant) {
    "hopesen" -> R.drawable.hopesen
    else -> R.drawable.article_company
}
