/*
 * Draws the diagnosis step rail: a row of numbered circles, one per step, joined by short
 * connector lines that turn gold next to steps with a photo. DiagnosisStepRail picks one of two
 * layouts. When adjacent steps would sit closer than 48.5dp, or compact geometry is forced, it
 * uses an evenly divided rail that can scroll by drag, arrow keys or accessibility actions.
 * Otherwise it places steps at fixed spots scaled from a 750-unit reference width. Both layouts
 * share StepItem for tap and accessibility selection, and DrawStepConnectors for the lines behind
 * the items.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.horizontalScrollAxisRange
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.scrollBy
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * StepCenters holds positions on a 750-unit reference rail, but sourceStepCenters reads only its
 * first and last entries and spaces every step evenly between them.
 */
private val StepGold = Color(0xFFC88C40); private val StepCompleted = Color(0xFFF8E3BC); private val StepInactive = Color.White.copy(alpha = 0.6f); private val StepCenters = listOf(101.159f, 179.114f, 257.068f, 335.022f, 412.977f, 490.932f, 568.886f, 646.841f)
/**
 * Serves three roles: the smallest compact cell, the distance one arrow key scrolls, and the fixed
 * item width in the source layout.
 */
private val CompactMinimumCellWidth = 48.5.dp
private val StepRailHeight = 48.dp

@Composable internal fun DiagnosisStepRail(state: DiagnosisSessionState, scale: Float, compactGeometry: Boolean, onSelectStep: (Int) -> Unit, enabled: Boolean = !state.isCapturing, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier.height(StepRailHeight).clipToBounds().testTag("diagnosis_step_hit_rail")) {
        // This is the smallest gap between neighbouring scaled source centers. With 8 steps the
        // gap is about 77.95 units, so scale 0.5 gives about 39 and switches to the compact rail,
        // and the switch happens below a scale of about 0.62. With fewer than two steps there are
        // no gaps, so the value is MAX_VALUE and the source layout is kept unless compactGeometry
        // is set.
        val sourceMinimum = sourceStepCenters(state.steps.size).zipWithNext { left, right -> right - left }.minOrNull()?.times(scale) ?: Float.MAX_VALUE
        if (compactGeometry || sourceMinimum < CompactMinimumCellWidth.value) CompactStepRail(state, scale, enabled, maxWidth, onSelectStep)
        else SourceStepRail(state, scale, enabled, maxWidth, onSelectStep)
    }
}

@Composable private fun CompactStepRail(state: DiagnosisSessionState, scale: Float, enabled: Boolean, viewportWidth: Dp, onSelectStep: (Int) -> Unit) {
    // The content is never narrower than the viewport, and it widens so every cell gets at least
    // 48.5dp. For example, a 300dp viewport with 8 steps gives 388dp of content, so it can scroll
    // 88dp. A 400dp viewport stays 400dp with 50dp cells.
    val contentWidth = maxOf(viewportWidth, CompactMinimumCellWidth * state.steps.size)
    val cellWidth = contentWidth / state.steps.size
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    val keyboardStepPx = with(density) { CompactMinimumCellWidth.toPx() }
    // Reruns whenever the current step or the sizes change, and scrolls only as far as needed to
    // show the whole current cell. For example, with 100px cells, a 300px viewport at scroll 0 and
    // step 4, the cell spans 400–500px, so the target becomes 200.
    LaunchedEffect(state.currentStep, viewportWidth, cellWidth) {
        val cellPx = with(density) { cellWidth.toPx() }
        val viewportPx = with(density) { viewportWidth.toPx() }
        val start = state.currentStep * cellPx
        val end = start + cellPx
        val visibleStart = scroll.value.toFloat()
        val visibleEnd = visibleStart + viewportPx
        val target = when {
            start < visibleStart -> start
            end > visibleEnd -> end - viewportPx
            else -> visibleStart
        }
        scroll.scrollTo(target.roundToInt())
    }
    Box(
        Modifier
            .size(viewportWidth, StepRailHeight)
            .pointerInput(scroll) {
                // Drags not already consumed by the scroll container move the rail directly.
                awaitEachGesture {
                    // The down is observed even if something else already consumed it, so a drag
                    // that starts on a step item can still move the rail.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var lastX = down.position.x
                    do {
                        val event = awaitPointerEvent()
                        // Follows only the pointer that went down, and stops when that pointer
                        // drops out of the event.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        val delta = change.position.x - lastX
                        lastX = change.position.x
                        // The sign is flipped because moving a finger right must reveal earlier
                        // content, which lowers the scroll value. Movement already consumed by the
                        // scroll container is skipped, so it is not applied twice.
                        if (delta != 0f && !change.isConsumed) scroll.dispatchRawDelta(-delta)
                    } while (change.pressed)
                }
            }
            .horizontalScroll(scroll)
            .semantics {
                // Exposes the current scroll position and its maximum to accessibility services.
                // The scrollBy action reports success only if the position actually changed, for
                // example false at either end.
                horizontalScrollAxisRange = ScrollAxisRange(value = { scroll.value.toFloat() }, maxValue = { scroll.maxValue.toFloat() })
                scrollBy { x, _ ->
                    val before = scroll.value
                    scroll.dispatchRawDelta(x)
                    scroll.value != before
                }
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Each arrow press moves one minimum cell width in pixels. Other keys and key-up
                // events are passed on unhandled.
                val delta = when (event.key) {
                    Key.DirectionRight -> keyboardStepPx
                    Key.DirectionLeft -> -keyboardStepPx
                    else -> return@onPreviewKeyEvent false
                }
                val before = scroll.value
                scroll.dispatchRawDelta(delta)
                // Reports the key as handled only when the rail moved, so arrows at either end
                // reach other handlers.
                scroll.value != before
            }
            .focusable(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content is laid out at its full width inside the viewport-sized box and then shifted
        // by horizontalScroll. The connectors are drawn first, so they sit under the items.
        Box(Modifier.requiredWidth(contentWidth).height(StepRailHeight)) {
            DrawStepConnectors(state, Modifier.requiredWidth(contentWidth).height(StepRailHeight), sourceGeometry = false)
            Row(Modifier.requiredWidth(contentWidth).height(StepRailHeight), verticalAlignment = Alignment.Top) { state.steps.indices.forEach { StepItem(it, state, scale, enabled, cellWidth, onSelectStep) } }
        }
    }
}

@Composable private fun SourceStepRail(state: DiagnosisSessionState, scale: Float, enabled: Boolean, viewportWidth: Dp, onSelectStep: (Int) -> Unit) {
    // In the source layout the items are placed at (center × scale) dp, while the connectors are
    // stretched over viewportWidth. The two line up when viewportWidth equals 750 × scale dp.
    Box(Modifier.requiredWidth(viewportWidth).height(StepRailHeight), contentAlignment = Alignment.TopStart) {
        DrawStepConnectors(state, Modifier.requiredWidth(viewportWidth).height(StepRailHeight), sourceGeometry = true)
        val centers = sourceStepCenters(state.steps.size)
        state.steps.indices.forEach { index ->
            StepItem(index, state, scale, enabled, CompactMinimumCellWidth, onSelectStep, Modifier.offset(x = (centers[index] * scale).dp - CompactMinimumCellWidth / 2f, y = 0.dp))
        }
    }
}

@Composable private fun StepItem(index: Int, state: DiagnosisSessionState, scale: Float, enabled: Boolean, targetWidth: Dp, onSelectStep: (Int) -> Unit, modifier: Modifier = Modifier) {
    // A step counts as completed once its index has a photo URI. It is selectable only while the
    // rail is enabled and the step is within maxReachableIndex.
    val completed = state.photoUris[index] != null
    val current = state.currentStep == index
    val stepEnabled = enabled && index <= state.maxReachableIndex
    val description = if (completed) "步骤 ${index + 1}，已完成" else "步骤 ${index + 1}"
    Box(
        modifier
            .size(targetWidth, StepRailHeight)
            .testTag("diagnosis_step_${index + 1}")
            .semantics(mergeDescendants = false) {
                role = Role.Tab
                contentDescription = description
                selected = current
                if (!stepEnabled) disabled()
                // The lambda returns whether the click was handled, so an accessibility click on a
                // disabled step does nothing and reports false.
                onClick {
                    if (stepEnabled) onSelectStep(index)
                    stepEnabled
                }
            }
            .pointerInput(stepEnabled, index) {
                if (!stepEnabled) return@pointerInput
                awaitEachGesture {
                    awaitFirstDown()
                    // Selects only on a completed tap. A null result means the gesture was
                    // cancelled, for example because it left the bounds or was consumed by
                    // scrolling, and then no step is chosen.
                    if (waitForUpOrCancellation() != null) onSelectStep(index)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        StepVisual(index, completed, current, scale)
    }
}

@Composable private fun StepVisual(index: Int, completed: Boolean, current: Boolean, scale: Float) {
    val number = index + 1
    Box(
        Modifier
            .size((40f * scale).dp)
            .testTag("diagnosis_step_visual_$number")
            .clip(CircleShape)
            .background(
                when {
                    // The background priority is current, then completed, then inactive. A current
                    // step that is also completed gets the white background but still shows the
                    // check mark.
                    current -> Color.White.copy(alpha = 0.9f)
                    completed -> StepCompleted
                    else -> Color.Black.copy(alpha = 0.2f)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (completed) {
            // Draws a gold check as two strokes across a 20·scale canvas. The stroke width is 15%
            // of that canvas, with round caps.
            Canvas(Modifier.size((20f * scale).dp)) {
                val path = Path().apply {
                    moveTo(size.width * 0.12f, size.height * 0.52f)
                    lineTo(size.width * 0.42f, size.height * 0.82f)
                    lineTo(size.width * 0.90f, size.height * 0.18f)
                }
                drawPath(path = path, color = StepGold, style = Stroke(width = size.width * 0.15f, cap = StrokeCap.Round))
            }
        } else {
            Text(
                number.toString(),
                color = if (current) StepGold else StepInactive,
                fontSize = (26f * scale).coerceAtLeast(12f).sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable private fun DrawStepConnectors(state: DiagnosisSessionState, modifier: Modifier, sourceGeometry: Boolean) {
    Canvas(modifier) {
        val centers = if (sourceGeometry) {
            // Source centers are laid out on a 750-unit wide reference rail.
            sourceStepCenters(state.steps.size).map { (it / 750f) * size.width }
        } else {
            // In compact geometry each center sits in the middle of an equal cell.
            val cell = size.width / state.steps.size
            List(state.steps.size) { (it + 0.5f) * cell }
        }
        val y = size.height / 2f
        centers.zipWithNext().forEachIndexed { index, (start, end) ->
            val mid = (start + end) / 2f
            // Each pair of neighbours gets two short segments meeting at their midpoint, each 5.7%
            // of the gap, so a 100px gap gives 5.7px on each side. The left half turns gold when
            // the left step has a photo, and the right half when the right step has one.
            val connector = (end - start) * 0.057f
            val stroke = size.width / 400f
            drawLine(if (state.photoUris[index] != null) StepGold else Color.Black.copy(alpha = 0.1f), Offset(mid - connector, y), Offset(mid, y), stroke)
            drawLine(if (state.photoUris[index + 1] != null) StepGold else Color.Black.copy(alpha = 0.1f), Offset(mid, y), Offset(mid + connector, y), stroke)
        }
    }
}

private fun sourceStepCenters(count: Int): List<Float> {
    // A single step sits in the middle of the 750-unit reference rail.
    if (count == 1) return listOf(375f)
    val start = StepCenters.first()
    // Spreads the centers evenly between the first and last reference centers. For example, with
    // count 3 the gap is 272.841, giving 101.159, 374.0 and 646.841.
    val gap = (StepCenters.last() - start) / (count - 1)
    return List(count) { start + it * gap }
}
