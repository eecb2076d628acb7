/*
 * Shows the captured diagnosis photos for checking, laid out on a fixed design canvas that is 756
 * units wide in portrait and 1920 in landscape. Every position and size is in design units and is
 * scaled to the available width through s(). DiagnosisReviewScreen works out the orientation, grid
 * rows and content height, then places one ReviewPhotoCell per non-null photo URI. Each cell loads
 * its thumbnail in ReviewThumbnail, which reports read errors through onPhotoUnavailable. Tapping
 * a cell sends BeginReviewRetake with the step index. While state.isRestoring is set, the grid is
 * empty, the complete button is hidden and the back button is disabled.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cydania.medical.R
import cn.cydania.medical.ui.MedicalTopAppBar
import cn.cydania.medical.ui.medicalScreenInsets
import kotlin.math.ceil
import kotlin.math.max

/**
 * 拍摄后的照片质量核对界面，点击照片可重拍。
 */
@Composable
internal fun DiagnosisReviewScreen(
    state: DiagnosisSessionState,
    onPhotoClick: (DiagnosisAction) -> Unit,
    onPhotoUnavailable: (Int, String) -> Unit = { _, _ -> },
    onBackClick: () -> Unit,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
    thumbnailLoader: DiagnosisReviewThumbnailLoader? = null
) {
    val context = LocalContext.current
    val resolver = context.contentResolver
    // A supplied loader takes priority; otherwise one is built over the content resolver. Keying
    // remember on both values means a new loader is made only when either of them changes.
    val thumbnails = remember(resolver, thumbnailLoader) {
        thumbnailLoader ?: ContentResolverDiagnosisReviewThumbnailLoader(resolver)
    }
    // Null URIs are skipped but the original index is kept, so grid position still matches the
    // step. For example, photoUris [a, null, c] gives photos at index 0 and 2, and slot 1 stays
    // empty.
    val photos = if (state.isRestoring) {
        emptyList()
    } else {
        state.photoUris.mapIndexedNotNull { index, uri -> uri?.let { ReviewPhoto(index, it) } }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ReviewBackgroundBottom)
            .medicalScreenInsets()
            .testTag("diagnosis_review_screen"),
        contentAlignment = Alignment.TopStart
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val widthDp = maxWidth
            val heightDp = maxHeight
            val isLandscape = widthDp > heightDp
            // The scale is dp per design unit. For example, a 378dp-wide portrait screen gives 378
            // / 756 = 0.5, so a 331-unit photo becomes 165.5dp.
            val scale = widthDp.value / if (isLandscape) 1_920f else REVIEW_SVG_WIDTH
            fun s(value: Float): Dp = reviewScreenScaleValue(scale, value).dp
            val scrollState = rememberScrollState()
            val columns = if (isLandscape) 4 else 2
            // Rows are steps divided by columns, rounded up, with at least one. Seven portrait
            // steps give ceil(3.5) = 4 rows, and zero steps still give 1.
            val photoRows = ceil(state.steps.size / columns.toFloat()).toInt().coerceAtLeast(1)
            // This is in design units and also serves as the complete button's y. Four portrait
            // rows give 4 × 324 + 288 = 1584, and two landscape rows give 648 + 7 = 655.
            val gridHeight = photoRows * REVIEW_PHOTO_PITCH + if (isLandscape) {
                REVIEW_LANDSCAPE_EXTRA_ROW_PADDING
            } else {
                REVIEW_GRID_BOTTOM_PADDING
            }
            // Portrait with four or more rows uses the fixed 1800; otherwise the height is the
            // grid plus 128. Two portrait rows give 648 + 288 + 128 = 1064.
            val svgHeight = if (!isLandscape && photoRows >= 4) {
                REVIEW_FULL_HEIGHT
            } else {
                gridHeight + 128f
            }
            // 内容高度至少铺满顶部偏移以下的可用高度。
            val contentHeight = maxOf(
                svgHeight,
                (heightDp.value - REVIEW_TOP_CONTENT_OFFSET) / scale
            )

            // In landscape the gradient and artwork sit outside the scrolling box, so they stay
            // fixed behind the content. The texture covers the bottom 45.3% of the height.
            if (isLandscape) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(ReviewBackgroundTop, ReviewBackgroundBottom)
                            )
                        )
                )
                Image(
                    painter = painterResource(R.drawable.diagnosis_capture_texture),
                    contentDescription = null,
                    contentScale = ContentScale.FillBounds,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(heightDp * 0.45333335f)
                )
                Image(
                    painter = painterResource(R.drawable.diagnosis_capture_medicine),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(
                            width = s(652f),
                            height = s(631f)
                        ),
                    contentScale = ContentScale.Fit
                )
            }

            // The scroll area starts 64dp down, leaving room for the header drawn last at the
            // bottom of this box. The canvas height s(contentHeight) sets how far it can scroll.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = REVIEW_TOP_CONTENT_OFFSET.dp)
                    .verticalScroll(scrollState),
                contentAlignment = Alignment.TopStart
            ) {
                Box(
                    modifier = Modifier
                        .width(widthDp)
                        .height(s(contentHeight))
                        .background(
                            if (isLandscape) {
                                // Landscape gets a transparent brush so the fixed background drawn
                                // above shows through the canvas.
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, Color.Transparent)
                                )
                            } else {
                                Brush.verticalGradient(
                                    listOf(ReviewBackgroundTop, ReviewBackgroundBottom)
                                )
                            }
                        )
                        .testTag("diagnosis_review_design_canvas"),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Portrait artwork and the quality card are drawn before the grid, so the
                    // photos paint on top of them.
                    if (!isLandscape) ReviewBackgroundArtwork(::s, contentHeight)
                    if (!isLandscape) ReviewQualityCard(::s, scale)

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("diagnosis_review_grid"),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Each photo is placed with row = index / columns and column = index %
                        // columns. In portrait, index 3 gives row 1 and column 1, so x = 35 + 355
                        // = 390 and y = 252 + 324 = 576. In landscape there is no card, so the
                        // grid starts at y 0.
                        photos.forEach { photo ->
                            val row = photo.index / columns
                            val column = photo.index % columns
                            val step = state.steps[photo.index]
                            // Because photos is empty while restoring, every cell built here gets
                            // enabled = true.
                            ReviewPhotoCell(
                                uri = photo.uri,
                                step = step,
                                stepNumber = photo.index + 1,
                                onPhotoUnavailable = onPhotoUnavailable,
                                thumbnailLoader = thumbnails,
                                enabled = !state.isRestoring,
                                onClick = { onPhotoClick(DiagnosisAction.BeginReviewRetake(photo.index)) },
                                scale = scale,
                                labelHeight = s(REVIEW_LABEL_HEIGHT),
                                cornerRadius = s(PHOTO_RADIUS),
                                modifier = Modifier
                                    .offset(
                                        x = s(
                                            if (isLandscape) {
                                                REVIEW_LANDSCAPE_LEFT +
                                                    column * REVIEW_LANDSCAPE_COLUMN_PITCH
                                            } else {
                                                REVIEW_LEFT + column * REVIEW_COLUMN_PITCH
                                            }
                                        ),
                                        y = s(
                                            (if (isLandscape) 0f else REVIEW_GRID_TOP) +
                                                row * REVIEW_PHOTO_PITCH
                                        )
                                    )
                                    .size(
                                        width = s(
                                            if (isLandscape) {
                                                REVIEW_LANDSCAPE_PHOTO_WIDTH
                                            } else {
                                                REVIEW_PHOTO_WIDTH
                                            }
                                        ),
                                        height = s(REVIEW_PHOTO_HEIGHT)
                                    )
                            )
                        }
                    }

                    // The button is shown only once isComplete() holds and no restore is running.
                    // It sits at y = gridHeight, below the last row.
                    if (state.isComplete() && !state.isRestoring) {
                        ReviewCompleteButton(
                            s = ::s,
                            scale = scale,
                            y = gridHeight,
                            onComplete = onComplete,
                            x = if (isLandscape) REVIEW_BUTTON_LANDSCAPE_X else REVIEW_BUTTON_X,
                            alignTargetTop = isLandscape
                        )
                    }
                }
            }

            // The header is drawn after the scroll box so it stays on top of the scrolled content.
            // Back is disabled while restoring.
            ReviewHeader(::s, scale, !state.isRestoring, onBackClick)
        }
    }
}

/**
 * The texture is 468 units tall but offset to contentHeight − 392, so its bottom 76 units run past
 * the canvas end. The medicine art spans x 192.324 to 753, ending just inside the 756-wide canvas.
 */
@Composable
private fun ReviewBackgroundArtwork(s: (Float) -> Dp, contentHeight: Float) {
    Image(
        painter = painterResource(R.drawable.diagnosis_capture_texture),
        contentDescription = null,
        contentScale = ContentScale.FillBounds,
        modifier = Modifier
            .offset(x = s(3f), y = s(contentHeight - 392f))
            .size(width = s(750f), height = s(468f))
    )
    Image(
        painter = painterResource(R.drawable.diagnosis_capture_medicine),
        contentDescription = null,
        contentScale = ContentScale.FillBounds,
        modifier = Modifier
            .offset(x = s(192.324f))
            .size(width = s(560.676f), height = s(542.26f))
    )
}

/**
 * Wraps MedicalTopAppBar with a fixed title and back label, and passes the enabled flag on as
 * backEnabled.
 */
@Composable
private fun ReviewHeader(s: (Float) -> Dp, scale: Float, enabled: Boolean, onBackClick: () -> Unit) {
    MedicalTopAppBar(
        title = "检查图像质量",
        onBackClick = onBackClick,
        backDescription = "返回拍摄",
        backEnabled = enabled
    )
}

/**
 * The card is 686 × 220 units at x 35. Shadow comes before clip in the chain so the shadow is not
 * cut off by the rounded clip. Font sizes multiply design sizes by scale, so at scale 0.5 the
 * title is 16sp.
 */
@Composable
private fun ReviewQualityCard(s: (Float) -> Dp, scale: Float) {
    val shape = RoundedCornerShape(s(REVIEW_CARD_CORNER))
    Box(
        modifier = Modifier
            .offset(x = s(REVIEW_LEFT))
            .size(width = s(REVIEW_CARD_WIDTH), height = s(REVIEW_CARD_HEIGHT))
            .shadow(s(REVIEW_CARD_SHADOW), shape)
            .clip(shape)
            .background(ReviewCard)
            .testTag("diagnosis_review_quality_card"),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(R.drawable.diagnosis_card_texture),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(.25f),
            contentScale = ContentScale.Crop
        )
        Text(
            text = "检查图像",
            modifier = Modifier.offset(x = s(56f), y = s(36f)),
            color = Color(0xFF33241D),
            fontSize = (32f * scale).sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "检查图像质量，点击可重拍。",
            modifier = Modifier.offset(x = s(56f), y = s(94f)),
            color = ReviewMutedInk,
            fontSize = (20f * scale).sp
        )
        ReviewPortrait(s, scale)
    }
}

/**
 * The clipped image and the Canvas share one modifier, so the rings and brackets line up exactly
 * over the 200-unit portrait.
 */
@Composable
private fun ReviewPortrait(s: (Float) -> Dp, scale: Float) {
    val portraitModifier = Modifier
        .offset(x = s(REVIEW_PORTRAIT_LEFT), y = s(REVIEW_PORTRAIT_TOP))
        .size(s(REVIEW_PORTRAIT_SIZE))
    Image(
        painter = painterResource(R.drawable.diagnosis_portrait),
        contentDescription = null,
        modifier = portraitModifier.clip(CircleShape),
        contentScale = ContentScale.Fit
    )
    Canvas(portraitModifier) {
        val ring = Color(0xFFDF9D53)
        // The stroke never drops below 1dp, and otherwise follows 2dp times scale. The dashed
        // outer ring uses at least 5.33dp times scale, with dash and gap floored at 1px and 2px.
        val strokeWidth = max(1.dp.toPx(), 2.dp.toPx() * scale)
        drawCircle(
            color = Color(0xFFFFF8EC),
            radius = size.minDimension * .49f,
            style = Stroke(
                width = max(strokeWidth, 5.33.dp.toPx() * scale),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(
                        max(1f, 1.78.dp.toPx() * scale),
                        max(2f, 3.56.dp.toPx() * scale)
                    )
                )
            )
        )
        drawCircle(
            color = ring.copy(alpha = .45f),
            radius = size.minDimension * .45f,
            style = Stroke(width = strokeWidth)
        )
        // The path draws four L-shaped corner brackets. They run 33–42% and 58–67% across, at the
        // 20–25% and 64–69% heights. Each moveTo starts a separate bracket.
        val path = Path().apply {
            moveTo(size.width * .33f, size.height * .25f)
            lineTo(size.width * .33f, size.height * .20f)
            lineTo(size.width * .42f, size.height * .20f)
            moveTo(size.width * .58f, size.height * .20f)
            lineTo(size.width * .67f, size.height * .20f)
            lineTo(size.width * .67f, size.height * .25f)
            moveTo(size.width * .33f, size.height * .64f)
            lineTo(size.width * .33f, size.height * .69f)
            lineTo(size.width * .42f, size.height * .69f)
            moveTo(size.width * .58f, size.height * .69f)
            lineTo(size.width * .67f, size.height * .69f)
            lineTo(size.width * .67f, size.height * .64f)
        }
        drawPath(path, ring, style = Stroke(width = strokeWidth))
    }
}

/**
 * Clip comes before background and clickable, so the fill and touch ripple stay inside the rounded
 * corners. The label strip covers the bottom labelHeight of the thumbnail, and the 1-based
 * stepNumber is turned back into a 0-based index for the thumbnail.
 */
@Composable
private fun ReviewPhotoCell(
    uri: String,
    step: DiagnosisStep,
    stepNumber: Int,
    onPhotoUnavailable: (Int, String) -> Unit,
    thumbnailLoader: DiagnosisReviewThumbnailLoader,
    enabled: Boolean,
    onClick: () -> Unit,
    scale: Float,
    labelHeight: Dp,
    cornerRadius: Dp,
    modifier: Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(ReviewCard)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .semantics { contentDescription = "第${stepNumber}步 ${step.displayName}，点击重拍" }
            .testTag("diagnosis_review_photo_$stepNumber"),
        contentAlignment = Alignment.TopStart
    ) {
        ReviewThumbnail(
            index = stepNumber - 1,
            uri = uri,
            onPhotoUnavailable = onPhotoUnavailable,
            thumbnailLoader = thumbnailLoader,
            modifier = Modifier.fillMaxSize()
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(labelHeight)
                .background(ReviewCard),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = step.displayName,
                color = ReviewInk,
                fontSize = (24f * scale).sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * The outer box is the touch target, at least 48dp tall; the inner box is the visible 70-unit
 * button centred in it. At scale 0.5 the button is 35dp, so the target is 6.5dp taller on each
 * side. In portrait the box moves up 6.5dp so the visible button's top stays at y. With
 * alignTargetTop, the target's top stays at y and the button appears 6.5dp lower.
 */
@Composable
private fun ReviewCompleteButton(
    s: (Float) -> Dp,
    scale: Float,
    y: Float,
    onComplete: () -> Unit,
    x: Float = REVIEW_BUTTON_X,
    alignTargetTop: Boolean = false
) {
    val buttonWidth = s(REVIEW_BUTTON_WIDTH)
    val buttonHeight = s(REVIEW_BUTTON_HEIGHT)
    val touchTargetHeight = maxOf(AndroidMinimumTouchTarget, buttonHeight)
    Box(
        modifier = Modifier
            .offset(
                x = s(x),
                y = s(y) - if (alignTargetTop) 0.dp else (touchTargetHeight - buttonHeight) / 2f
            )
            .size(width = buttonWidth, height = touchTargetHeight)
            .clickable(role = Role.Button, onClick = onComplete)
            .testTag("diagnosis_review_complete"),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(width = buttonWidth, height = buttonHeight)
                .clip(RoundedCornerShape(s(35f)))
                .background(ReviewGold),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "生成诊断报告",
                color = Color.White,
                fontSize = (24f * scale).sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
private fun ReviewThumbnail(
    index: Int,
    uri: String,
    onPhotoUnavailable: (Int, String) -> Unit,
    thumbnailLoader: DiagnosisReviewThumbnailLoader,
    modifier: Modifier
) {
    // Loading starts as Loading and restarts only when uri changes. The loader is not a key, so a
    // new loader with the same URI does not reload.
    val loadState by produceState<DiagnosisReviewThumbnailState>(
        initialValue = DiagnosisReviewThumbnailState.Loading,
        key1 = uri
    ) {
        value = thumbnailLoader.load(uri)
    }
    // 缩略图读取失败时通知上层该照片不可用。
    LaunchedEffect(index, uri, loadState) {
        // loadState is a key, so the callback runs on entering Error for this index and URI, not
        // on every recomposition.
        if (loadState is DiagnosisReviewThumbnailState.Error) {
            onPhotoUnavailable(index, uri)
        }
    }
    // The error box asks the user to tap, and that tap is handled by the enclosing cell's
    // clickable. Both the loading and error test tags use 1-based numbers.
    when (val thumbnailState = loadState) {
        DiagnosisReviewThumbnailState.Loading -> Box(
            modifier = modifier
                .background(Color(0xFFE7D7C2))
                .testTag("diagnosis_review_photo_loading_${index + 1}"),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "加载中",
                color = ReviewInk,
                fontSize = 13.sp
            )
        }
        is DiagnosisReviewThumbnailState.Success -> Image(
            bitmap = thumbnailState.bitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
        is DiagnosisReviewThumbnailState.Error -> Box(
            modifier = modifier
                .background(Color(0xFFFFD9D4))
                .testTag("diagnosis_review_photo_error_${index + 1}"),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "图片无法读取\n点击重拍",
                color = Color(0xFF8E2C25),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** A design-unit length on the review canvas at [scale], in dp units. */
internal fun reviewScreenScaleValue(scale: Float, value: Float): Float = value * scale

/**
 * Portrait design width; landscape uses 1920 in the scale calculation.
 */
private const val REVIEW_SVG_WIDTH = 756f
/**
 * Unlike the other sizes this is plain dp: it is applied directly as padding, and subtracted from
 * the height before dividing by scale.
 */
private const val REVIEW_TOP_CONTENT_OFFSET = 48f + 16f // 内容区域的顶部偏移
private const val REVIEW_LEFT = 35f
/**
 * 35 + 355 + 331 = 721, so two columns leave a 35-unit right margin on the 756 width, matching the
 * left margin. The 24-unit gap also appears in the row pitch.
 */
private const val REVIEW_COLUMN_PITCH = 355f
private const val REVIEW_FIRST_ROW = 252f
private const val REVIEW_PHOTO_WIDTH = 331f
private const val REVIEW_PHOTO_HEIGHT = 300f
/**
 * This is the photo height of 300 plus a 24-unit gap between rows.
 */
private const val REVIEW_PHOTO_PITCH = 324f
/**
 * This is the card height of 220 plus a 32-unit gap, so the first portrait row starts just below
 * the quality card.
 */
private const val REVIEW_GRID_TOP = REVIEW_FIRST_ROW
/**
 * The last portrait row ends at rows × 324 + 228 and the button starts at rows × 324 + 288,
 * leaving a 60-unit gap.
 */
private const val REVIEW_GRID_BOTTOM_PADDING = 288f
private const val REVIEW_CARD_HEIGHT = 220f
private const val REVIEW_LABEL_HEIGHT = 50f
/**
 * 228 + 300 / 2 = 378, which is half of 756, so the button is centred horizontally in portrait.
 */
private const val REVIEW_BUTTON_X = 228f
private const val REVIEW_BUTTON_WIDTH = 300f
private const val REVIEW_BUTTON_HEIGHT = 70f
private const val REVIEW_CARD_WIDTH = 686f
private const val REVIEW_CARD_CORNER = 32f
private const val REVIEW_CARD_SHADOW = 14f
private const val REVIEW_PORTRAIT_LEFT = 449f
private const val REVIEW_PORTRAIT_TOP = 17f
private const val REVIEW_PORTRAIT_SIZE = 200f
private const val PHOTO_RADIUS = 24f

// 横屏照片网格布局。
private const val REVIEW_LANDSCAPE_LEFT = 124f
/**
 * 124 + 3 × 424 + 400 = 1796, leaving 124 units on the right of the 1920 width, the same as the
 * left.
 */
private const val REVIEW_LANDSCAPE_COLUMN_PITCH = 424f
private const val REVIEW_LANDSCAPE_PHOTO_WIDTH = 400f
/**
 * The last landscape row ends at rows × 324 − 24, so the button at rows × 324 + 7 sits 31 units
 * below it.
 */
private const val REVIEW_LANDSCAPE_EXTRA_ROW_PADDING = 7f
/**
 * 810 + 150 = 960, which is half of 1920, so the button is centred horizontally in landscape.
 */
private const val REVIEW_BUTTON_LANDSCAPE_X = 810f

/**
 * The top and bottom colours of the background gradient; the bottom one also fills the outermost
 * box.
 */
private val ReviewBackgroundTop = Color(0xFFE8B473)
private val ReviewBackgroundBottom = Color(0xFFFFE6C9)
private val ReviewCard = Color(0xFFFFFCF7)
private val ReviewInk = Color(0xFF1A2625)
private val ReviewMutedInk = Color(0xFF797363)
private val ReviewGold = Color(0xFFC09351)
/**
 * Used only for portrait grids with four or more rows. The touch-target minimum below is in dp,
 * not design units.
 */
private const val REVIEW_FULL_HEIGHT = 1_800f
// 完成按钮可点击区域的最小高度。
private val AndroidMinimumTouchTarget = 48.dp

/**
 * Keeps the step index beside the URI, so skipped null URIs do not shift later photos into the
 * wrong slots.
 */
private data class ReviewPhoto(val index: Int, val uri: String)
