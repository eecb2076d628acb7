/*
 * Calls onSelectStep(index) only when the pointer goes down and up unconsumed and stays within
 * touch slop.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.selectStepOnTap(index: Int, onSelectStep: (Int) -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var tapEligible = !down.isConsumed

    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer drops out of the events, return without selecting.
        val trackedChange = event.changes.firstOrNull { it.id == down.id } ?: return
        val dragDistance = (trackedChange.position - down.position).getDistance()

        if (dragDistance > viewConfiguration.touchSlop) {
            tapEligible = false
        }
        // Consumption by another handler, such as a horizontal drag, cancels the tap.
        if (trackedChange.isConsumed) {
            tapEligible = false
        }
        if (!trackedChange.pressed) break
    }

    if (tapEligible) {
        onSelectStep(index)
    }
}
