package cn.cydania.medical.ui.inquiry

/**
 * Event name, plus a message that may be null.
 */
private data class CosyVoiceServerEvent(val name: String, val message: String?)
