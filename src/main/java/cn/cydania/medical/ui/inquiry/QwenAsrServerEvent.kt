package cn.cydania.medical.ui.inquiry

/**
 * Parsed server message; absent fields become empty text, false flags and a null message.
 */
internal data class QwenAsrServerEvent(
    val name: String,
    val text: String = "",
    val sentenceEnd: Boolean = false,
    val heartbeat: Boolean = false,
    val message: String? = null,
)
