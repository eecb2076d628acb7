/*
 * Turns the space bar into a hold-to-talk key. Each space event goes to the controller, and the
 * action it returns decides whether the voice press starts or stops and whether the event is
 * consumed; focus and pressed flags are shared MutableState values.
 */
package cn.cydania.medical.ui.inquiry

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Space PTT 键盘事件处理器。
 *
 * KeyDown → [SpacePttController.onSpaceDown]；KeyUp → [SpacePttController.onSpaceUp]。
 * KeyDown 仅在未流式输出且输入框未聚焦时消费；KeyUp 仅在返回 [PttAction.STOP] 时消费，其他情况透传。
 */
internal class InquiryKeyHandler(
    private val state: InquiryUiState,
    private val spacePttController: SpacePttController,
    private val inputFocused: MutableState<Boolean>,
    private val onVoicePressStart: () -> Unit,
    private val voicePressed: MutableState<Boolean>,
    private val onVoicePressEnd: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Any other key returns false and passes through untouched.
        if (event.key != Key.Spacebar) return false
        return when (event.type) {
            KeyEventType.KeyDown -> {
                // Key down is consumed whenever nothing is streaming and the input is unfocused,
                // even when the controller does not return START. Otherwise it passes through, so
                // a focused field still receives typed spaces.
                if (!state.isStreaming && !inputFocused.value) {
                    // Both conditions were checked just above, so the controller is told enabled
                    // and unfocused.
                    val action =
                        spacePttController.onSpaceDown(
                            enabled = true,
                            inputFocused = false,
                        )
                    if (action == PttAction.START) startVoice(onVoicePressStart, voicePressed)
                    true
                } else {
                    false
                }
            }
            KeyEventType.KeyUp -> {
                // Key up always reaches the controller, whatever the streaming or focus state, so
                // a press that started earlier can still be stopped.
                val action = spacePttController.onSpaceUp()
                if (action == PttAction.STOP) {
                    stopVoice(onVoicePressEnd, voicePressed)
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
