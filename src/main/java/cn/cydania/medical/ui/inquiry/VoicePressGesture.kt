/*
 * Tracks a press-and-hold: it marks the state pressed, calls the start callback, waits for release
 * or cancellation, then clears the flag and calls the end callback.
 */
package cn.cydania.medical.ui.inquiry

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * 语音按住说话手势处理。
 *
 * 按下时调用 onPressStart，抬起或取消时调用 onPressEnd。以 `PressGestureScope` 为接收者，
 * 通过扩展成员函数 [handlePress] 处理按压。
 */
internal class VoicePressGesture(
    private val onPressStart: () -> Unit,
    private val onPressEnd: () -> Unit,
    private val pressed: MutableState<Boolean>,
) {
    suspend fun PressGestureScope.handlePress(offset: Offset) {
        pressed.value = true
        try {
            onPressStart()
            tryAwaitRelease()
        } finally {
            pressed.value = false
            onPressEnd()
        }
    }
}
