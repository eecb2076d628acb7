/*
 * Streams an inquiry reply from a server-sent-events endpoint as a cold Flow of text fragments.
 * Each collection posts a form with the user text, plus the previous assistant reply when there is
 * one, to the session's stream URL. It then reads the body line by line and emits the payload of
 * each data line. A non-success status, a stream that yields no fragment, or any failure other
 * than cancellation ends the flow with InquiryServiceException, so collectors handle one error
 * type.
 */
package cn.cydania.medical.ui.inquiry

import cn.cydania.medical.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.basicAuth
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import io.ktor.utils.io.readLine
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 基于 Ktor 的问诊流服务，读取 SSE 接口的响应。
 *
 * SSE 响应由多行 `data:` 组成，其中转义的 `\n` 会还原为换行；
 * 每个非空片段逐一输出。
 */
class KtorInquiryService(
    private val client: HttpClient = defaultInquiryHttpClient,
    private val apiBaseUrl: String = BuildConfig.MEDICAL_API_BASE_URL,
) : InquiryService {

    override fun stream(request: InquiryRequest): Flow<String> = flow {
        try {
            var emittedAny = false
            // Trailing slashes are trimmed so that a base URL ending in "/" does not produce a
            // double slash before "inquiry".
            client.preparePost(apiBaseUrl.trimEnd('/') + "/inquiry/" + request.sessionId + "/stream") {
                basicAuth(INQUIRY_USERNAME, INQUIRY_PASSWORD)
                accept(ContentType.Text.EventStream)
                setBody(
                    FormDataContent(
                        parameters {
                            append("user", request.user)
                            // A null or blank earlier reply is left out of the form entirely
                            // rather than sent empty.
                            request.previousAssistant
                                ?.takeIf(String::isNotBlank)
                                ?.let { append("assistant", it) }
                        },
                    ),
                )
            }.execute { response ->
                if (!response.status.isSuccess()) {
                    throw InquiryServiceException("问诊失败（HTTP ${response.status.value}）")
                }
                val channel = response.bodyAsChannel()
                while (!channel.isClosedForRead) {
                    // A null line means the body has ended, so the loop stops even if the closed
                    // flag has not yet flipped.
                    val line = channel.readLine() ?: break
                    if (!line.startsWith("data:")) continue
                    // Example: the line data: a\nb becomes the token "a", newline, "b"; only one
                    // space after the colon is stripped.
                    val token = line.removePrefix("data:").removePrefix(" ").replace("\\n", "\n")
                    if (token.isNotEmpty()) {
                        emittedAny = true
                        emit(token)
                    }
                }
            }
            // A successful response that contained no non-empty data line is still reported as a
            // failure.
            if (!emittedAny) {
                throw InquiryServiceException("问诊服务没有返回内容")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: InquiryServiceException) {
            throw error
        } catch (error: IOException) {
            throw InquiryServiceException("网络连接失败，请检查网络后重试", error)
        } catch (error: Exception) {
            throw InquiryServiceException("问诊服务暂时不可用，请稍后重试", error)
        }
    }
}
