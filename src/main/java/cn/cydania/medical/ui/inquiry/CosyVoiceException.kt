/*
 * Unchecked exception with a message and an optional cause, for CosyVoice errors.
 */
package cn.cydania.medical.ui.inquiry

internal class CosyVoiceException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
