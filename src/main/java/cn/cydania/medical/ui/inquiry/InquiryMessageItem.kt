/*
 * Renders the message at a given index as a bubble and wires the copy and play callbacks to that
 * message's text.
 */
package cn.cydania.medical.ui.inquiry

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * 消息列表项 Lambda。
 *
 * 将 `items { ... }` 内的渲染逻辑提取为实现类。
 */
internal class InquiryMessageItem(
    private val items: List<InquiryMessage>,
    private val state: InquiryUiState,
    private val onCopyMessage: (String) -> Unit,
    private val onPlayMessage: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        @Suppress("UnusedParameter") scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val message = items[index]
        // This is true only for the newest message while streaming. It compares ids against
        // state.messages rather than items.
        val isLastStreaming = state.isStreaming && message.id == state.messages.lastOrNull()?.id
        InquiryMessageBubble(
            message = message,
            // 仅对已完成且未失败的助手消息显示操作
            showActions = message.role == InquiryRole.ASSISTANT && !message.failed && !isLastStreaming,
            onCopy = { onCopyMessage(message.text) },
            onPlay = { onPlayMessage(message.text) },
        )
    }
}
