/*
 * Contract for a closeable service that reads inputs from a channel and passes each audio byte
 * chunk it produces to a suspending callback.
 */
package cn.cydania.medical.ui.inquiry

import java.io.Closeable

import kotlinx.coroutines.channels.ReceiveChannel

internal interface CosyVoiceStreamingService : Closeable {
    suspend fun stream(
        input: ReceiveChannel<CosyVoiceStreamInput>,
        onAudio: suspend (ByteArray) -> Unit,
    )
}
