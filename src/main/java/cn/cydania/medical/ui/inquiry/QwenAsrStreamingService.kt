/*
 * Declares a closeable contract that consumes audio chunks from a channel and reports each parsed
 * server event through a suspending callback. It also provides the endpoint constant and a factory
 * for an OkHttp-backed Ktor client with WebSockets.
 */
package cn.cydania.medical.ui.inquiry

import cn.cydania.medical.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import java.io.Closeable
import kotlinx.coroutines.channels.ReceiveChannel

internal interface QwenAsrStreamingService : Closeable {
    suspend fun recognize(
        audio: ReceiveChannel<ByteArray>,
        onResult: suspend (QwenAsrServerEvent) -> Unit,
    )
}

/**
 * Compile-time constant taken from the build configuration.
 */
internal const val QWEN_ASR_WEBSOCKET_ENDPOINT = BuildConfig.DASHSCOPE_WEBSOCKET_ENDPOINT

/**
 * Every call creates a new client, and each one holds its own engine resources until closed.
 */
internal fun defaultQwenAsrWebSocketClient(): HttpClient =
    HttpClient(OkHttp) {
        install(WebSockets)
    }
