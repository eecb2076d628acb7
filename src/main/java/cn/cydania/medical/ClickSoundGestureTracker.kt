/*
 * Decides whether a touch counts as a tap that should play a click sound. onDown starts tracking,
 * and any point beyond touchSlop from the down point marks the gesture as moved. onUp returns true
 * only for a tracked, unmoved gesture.
 */
package cn.cydania.medical

import kotlin.math.hypot

internal class ClickSoundGestureTracker(
    private val touchSlop: Float,
) {
    private var downX = 0f
    private var downY = 0f
    private var tracking = false
    private var moved = false

    fun onDown(x: Float, y: Float) {
        downX = x
        downY = y
        tracking = true
        moved = false
    }

    fun onMove(x: Float, y: Float) {
        if (tracking && hypot((x - downX).toDouble(), (y - downY).toDouble()).toFloat() > touchSlop) {
            moved = true
        }
    }

    fun onUp(x: Float, y: Float): Boolean {
        if (!tracking) return false
        onMove(x, y)
        val shouldPlay = !moved
        tracking = false
        return shouldPlay
    }

    fun onCancel() {
        tracking = false
        moved = false
    }
}
