/*
 * Scrolls a ScrollState by hand during a horizontal drag and leaves vertical drags to other
 * handlers. It follows one gesture from down to release, and fixes the direction once movement
 * passes touch slop.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.scrollByHorizontalDrag(scrollState: ScrollState) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var previousPosition = down.position
    var horizontalMode = false
    var modeDecided = false

    while (true) {
        val event = awaitPointerEvent()
        val trackedChange = event.changes.firstOrNull { it.id == down.id } ?: break
        val dragDeltaX = trackedChange.position.x - down.position.x
        val dragDeltaY = trackedChange.position.y - down.position.y

        if (!modeDecided && (abs(dragDeltaX) > viewConfiguration.touchSlop || abs(dragDeltaY) > viewConfiguration.touchSlop)) {
            modeDecided = true
            // Horizontal only if x travel exceeds 1.25 times y travel. For example, dx 30 and dy
            // 20 gives 30 > 25, so the drag is horizontal. The decision is never revisited.
            horizontalMode = abs(dragDeltaX) > abs(dragDeltaY) * 1.25f
        }

        if (horizontalMode) {
            // Moving left 10 px yields +10. Consuming the change stops other handlers from
            // treating it as a tap.
            scrollState.dispatchRawDelta(previousPosition.x - trackedChange.position.x)
            trackedChange.consume()
        }

        previousPosition = trackedChange.position
        if (!trackedChange.pressed) break
    }
}
