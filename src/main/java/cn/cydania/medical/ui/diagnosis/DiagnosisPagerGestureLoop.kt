/*
 * Handles one touch on the diagnosis pager. It follows the first pointer until that pointer lifts
 * and consumes its moves once the drag reads as horizontal. It then asks pagerSelect for the
 * adjacent step and plays swipe feedback if pagerSelect returns true.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.diagnosisPagerGestureLoop(
    widthPx: Float,
    state: DiagnosisSessionState,
    interactionLocked: Boolean,
    onAction: (DiagnosisAction) -> Unit,
    swipeFeedback: () -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var horizontal = false
    var decided = false
    var delta = 0f
    do {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change != null) {
            delta = change.position.x - down.position.x
            val dy = change.position.y - down.position.y
            if (!horizontal && !decided &&
                (abs(delta) > viewConfiguration.touchSlop || abs(dy) > viewConfiguration.touchSlop)
            ) {
                // The direction is fixed once, after touch slop: dx 30 and dy 20 give 30 > 25, so
                // the drag is horizontal. Otherwise decided stops any later claim.
                horizontal = abs(delta) > abs(dy) * 1.25f
                decided = !horizontal
            }
            if (horizontal) change.consume()
        }
    } while (change?.pressed == true)
    // A swipe must pass a quarter of the width. A leftward swipe moves forward, clamped to
    // 0..maxReachableIndex.
    if (horizontal &&
        abs(delta) > widthPx * 0.25f &&
        pagerSelect(
            interactionLocked,
            state,
            onAction,
            (state.currentStep + if (delta < 0f) 1 else -1).coerceIn(
                0,
                state.maxReachableIndex
            )
        )
    ) {
        swipeFeedback()
    }
}
