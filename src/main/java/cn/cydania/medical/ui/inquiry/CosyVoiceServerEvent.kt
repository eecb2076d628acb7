/*
 * A server event, made of a name and an optional message.
 */
package cn.cydania.medical.ui.inquiry

internal data class CosyVoiceServerEvent(val name: String, val message: String?)
