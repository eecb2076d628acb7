/*
 * Streams audio chunks to a speech-recognition WebSocket endpoint and passes recognition events to
 * a callback. recognize checks its configuration, sends a run-task message and waits for
 * task-started. It then sends audio as binary frames, followed by a finish-task message, while
 * reading server events until task-finished. Server failures and connection errors become a
 * QwenAsrException, and cancellation passes through unchanged.
 */
package cn.cydania.medical.ui.inquiry

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel

internal class KtorQwenAsrStreamingService(
    private val client: HttpClient = defaultQwenAsrWebSocketClient(),
    private val apiKey: String,
    private val model: String,
    private val endpoint: String = QWEN_ASR_WEBSOCKET_ENDPOINT,
    private val taskIdFactory: () -> String = { UUID.randomUUID().toString() },
) : QwenAsrStreamingService {
    override suspend fun recognize(
        audio: ReceiveChannel<ByteArray>,
        onResult: suspend (QwenAsrServerEvent) -> Unit,
    ) {
        // Configuration is checked before any connection opens, so a blank key or model fails at
        // once.
        if (apiKey.isBlank()) {
            throw QwenAsrException("未配置千问 API Key")
        }
        if (model.isBlank()) {
            throw QwenAsrException("未配置千问语音识别模型")
        }

        // The same ID is used in both the run-task and finish-task messages.
        val taskId = taskIdFactory()
        try {
            client.webSocket(
                urlString = endpoint,
                request = {
                    header("Authorization", "Bearer $apiKey")
                },
            ) {
                send(Frame.Text(qwenAsrRunTask(taskId, model)))
                // Audio is held back until the server reports task-started; this reads incoming
                // frames up to that point.
                waitForQwenAsrTaskStarted()

                coroutineScope {
                    // Streams audio chunks while the incoming frames are read below.
                    val sender = launch {
                        for (chunk in audio) {
                            // Empty chunks are skipped, so no empty binary frame is ever sent.
                            if (chunk.isNotEmpty()) {
                                send(Frame.Binary(fin = true, data = chunk))
                            }
                        }
                        // This is sent only after the audio channel is closed and drained.
                        send(Frame.Text(qwenAsrFinishTask(taskId)))
                    }

                    try {
                        for (frame in incoming) {
                            if (frame is Frame.Text) {
                                val event = qwenAsrServerEvent(frame.readText())
                                // Heartbeat results are dropped, task-failed throws out of the
                                // scope, and any other event name is ignored.
                                when (event.name) {
                                    "result-generated" -> if (!event.heartbeat) onResult(event)
                                    "task-failed" -> throw QwenAsrException(event.message ?: "千问语音识别任务失败")
                                    "task-finished" -> break
                                }
                            }
                        }
                    } finally {
                        // This stops the sender whenever reading ends, whether by finish, failure
                        // or error, so it does not keep waiting on audio.
                        sender.cancel()
                    }
                }
            }
        } catch (error: CancellationException) {
            // Cancellation passes through, so stopping recognition isn't reported as a network
            // error.
            throw error
        } catch (error: QwenAsrException) {
            // Errors that already carry a recognition message are rethrown as they are rather than
            // reported as network errors.
            throw error
        } catch (error: Exception) {
            throw QwenAsrException("请检查网络连接", error)
        }
    }

    private suspend fun DefaultClientWebSocketSession.waitForQwenAsrTaskStarted() {
        for (frame in incoming) {
            if (frame is Frame.Text) {
                val event = qwenAsrServerEvent(frame.readText())
                when (event.name) {
                    "task-started" -> return
                    "task-failed" -> throw QwenAsrException(event.message ?: "千问语音识别任务启动失败")
                }
            }
        }
        // This is reached when the incoming channel closes before either task-started or
        // task-failed arrives.
        throw QwenAsrException("千问语音识别连接提前关闭")
    }

    // This closes the HttpClient, which may be the default client or one passed in.
    override fun close() {
        client.close()
    }
}
