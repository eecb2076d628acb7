package cn.cydania.medical.ui.inquiry

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets

private const val QWEN_ASR_WEBSOCKET_ENDPOINT = "wss://dashscope.aliyuncs.com/api-ws/v1/inference"

/**
 * The WebSockets plugin must be installed before this client can open socket sessions.
 */
internal fun defaultQwenAsrWebSocketClient(): HttpClient =
    HttpClient(OkHttp) {
        install(WebSockets)
    }
