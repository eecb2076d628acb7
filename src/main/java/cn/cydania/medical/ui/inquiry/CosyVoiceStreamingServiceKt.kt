/*
 * Shared helpers for the speech WebSocket: the endpoint taken from build config, parsing of server
 * event text, and an OkHttp-backed Ktor client with WebSockets installed.
 */
package cn.cydania.medical.ui.inquiry

import cn.cydania.medical.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets

import org.json.JSONObject

internal const val COSYVOICE_WEBSOCKET_ENDPOINT = BuildConfig.DASHSCOPE_WEBSOCKET_ENDPOINT

/**
 * A missing header gives an empty event name, because optString returns an empty string for absent
 * keys. error_message wins over message, and a blank value becomes null.
 */
internal fun serverEvent(text: String): CosyVoiceServerEvent {
    val header = JSONObject(text).optJSONObject("header") ?: JSONObject()
    return CosyVoiceServerEvent(
        header.optString("event"),
        header.optString("error_message").takeIf(String::isNotBlank)
            ?: header.optString("message").takeIf(String::isNotBlank),
    )
}

internal fun defaultCosyVoiceWebSocketClient(): HttpClient =
    HttpClient(OkHttp) { install(WebSockets) }
