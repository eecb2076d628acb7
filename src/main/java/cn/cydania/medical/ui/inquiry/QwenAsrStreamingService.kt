package cn.cydania.medical.ui.inquiry

import java.io.Closeable
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Callers must close it; each parsed event goes to the suspending onResult.
 */
internal interface QwenAsrStreamingService : Closeable {
    suspend fun recognize(
        audio: ReceiveChannel<ByteArray>,
        onResult: suspend (QwenAsrServerEvent) -> Unit,
    )
}
