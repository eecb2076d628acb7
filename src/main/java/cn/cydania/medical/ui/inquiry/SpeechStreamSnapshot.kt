/*
 * One observed state of a streamed message: its id, the text so far, and whether it is still
 * streaming or has failed.
 */
package cn.cydania.medical.ui.inquiry

data class SpeechStreamSnapshot(
    val messageId: String,
    val text: String,
    val isStreaming: Boolean,
    val failed: Boolean,
)
