/*
 * Inputs a streaming speech consumer reads: a text chunk, a finish signal, or a cancel signal.
 */
package cn.cydania.medical.ui.inquiry

internal sealed interface CosyVoiceStreamInput {
    data class Text(val value: String) : CosyVoiceStreamInput
    data object Finish : CosyVoiceStreamInput
    data object Cancel : CosyVoiceStreamInput
}
