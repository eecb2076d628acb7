/*
 * A closeable service that suspends while it turns text into a string.
 */
package cn.cydania.medical.ui.inquiry

import java.io.Closeable

internal interface CosyVoiceService : Closeable {
    suspend fun synthesize(text: String): String
}
