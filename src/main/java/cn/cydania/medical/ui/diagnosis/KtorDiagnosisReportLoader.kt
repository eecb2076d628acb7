/*
 * Sends a diagnosis request as a multipart POST and turns the reply into a
 * DiagnosisReportLoadResult. load opens one stream per photo through photoInput. It then builds a
 * form from a fresh session id, the request fields and the photos as JPEG file parts, and posts it
 * with basic auth through the HTTP client. The reply is decoded with the charset named in its
 * Content-Type, falling back to UTF-8. A 2xx status becomes Success; other statuses, unreadable
 * photos and other exceptions become Error messages.
 */
package cn.cydania.medical.ui.diagnosis

import android.content.ContentResolver
import android.net.Uri
import cn.cydania.medical.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.basicAuth
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.asSource
import kotlinx.io.buffered
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The photo source, client, base URL, dispatcher, multipart boundary and session id can all be
 * replaced. By default the boundary is the fixed prefix followed by a UUID with its dashes
 * removed, and each load call gets a new UUID session id.
 */
class KtorDiagnosisReportLoader(
    private val photoInput: (String) -> InputStream?,
    private val httpClient: HttpClient,
    private val apiBaseUrl: String = BuildConfig.MEDICAL_API_BASE_URL,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val boundaryFactory: () -> String = { "----LingShuMedical${UUID.randomUUID().toString().replace("-", "")}" },
    private val sessionFactory: () -> String = { UUID.randomUUID().toString() },
) : DiagnosisReportLoader {
    // Parses each photo uri string as an Android Uri. openInputStream can return null, and load
    // reports that as an unreadable photo.
    constructor(contentResolver: ContentResolver) : this(
        photoInput = { uriText -> contentResolver.openInputStream(Uri.parse(uriText)) },
        httpClient = defaultHttpClient,
    )

    override suspend fun load(request: DiagnosisReportRequest): DiagnosisReportLoadResult = withContext(ioDispatcher) {
        try {
            val boundary = boundaryFactory()
            val inputs = mutableListOf<Pair<DiagnosisReportPhoto, InputStream>>()
            for (photo in request.photos) {
                val input = photoInput(photo.uri)
                // At the first photo that yields no stream, the streams already opened are closed
                // and no request is sent.
                if (input == null) {
                    inputs.forEach { pair -> pair.second.close() }
                    return@withContext DiagnosisReportLoadResult.Error("无法读取诊断照片，请重拍")
                }
                inputs.add(photo to input)
            }
            val response = try {
                httpClient.preparePost {
                    url(diagnosisReportEndpoint(apiBaseUrl, request.endpointPath))
                    header(HttpHeaders.Accept, ContentType.Text.Html.toString())
                    basicAuth(BASIC_AUTH_USERNAME, BASIC_AUTH_PASSWORD)
                    setBody(
                        MultiPartFormDataContent(
                            parts = formData {
                                // The session part comes first, then the request fields in
                                // iteration order, then one file part per photo under its
                                // fieldName.
                                append("session", sessionFactory())
                                request.fields.forEach { (label, value) ->
                                    append(label, value)
                                }
                                inputs.forEach { (photo, input) ->
                                    append(
                                        key = photo.fieldName,
                                        value = InputProvider { input.asSource().buffered() },
                                        headers = Headers.build {
                                            append(HttpHeaders.ContentType, ContentType.Image.JPEG.toString())
                                            append(HttpHeaders.ContentDisposition, "filename=\"${photo.fileName}\"")
                                        },
                                    )
                                }
                            },
                            boundary = boundary,
                        ),
                    )
                }.execute()
            } finally {
                // Runs whether execute returns or throws, so every photo stream opened above is
                // closed once the call ends.
                inputs.forEach { pair -> pair.second.close() }
            }
            val status = response.status.value
            val contentType = response.headers[HttpHeaders.ContentType].orEmpty()
            // For "text/html; charset=\"GBK\"" the name GBK is used. A missing charset falls back
            // to UTF-8, and so does a name that Charset.forName rejects, because runCatching
            // catches its exception.
            val charset = runCatching { Charset.forName(charsetName(contentType) ?: Charsets.UTF_8.name()) }
                .getOrDefault(Charsets.UTF_8)
            val body = response.bodyAsText(charset)
            if (status in 200..299) {
                DiagnosisReportLoadResult.Success(
                    content = body,
                    contentType = contentType.substringBefore(';').trim().ifEmpty { "text/html" },
                    encoding = charset.name().lowercase(Locale.ROOT),
                )
            } else {
                // Collapses every whitespace run to one space and keeps 160 characters. For
                // example, a 502 body of "  Bad\n\nGateway " yields "Bad Gateway".
                val snippet = body.trim().replace(Regex("\\s+"), " ").take(160)
                DiagnosisReportLoadResult.Error(
                    buildString {
                        append("生成诊断报告失败（HTTP ")
                        append(status)
                        append("）")
                        if (snippet.isNotEmpty()) append("：").append(snippet)
                    },
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a network
            // error.
            throw error
        } catch (_: SecurityException) {
            // A SecurityException, such as one thrown while opening a photo, gets the
            // unreadable-photo message. Any other exception gets the network message.
            DiagnosisReportLoadResult.Error("无法读取诊断照片，请重拍")
        } catch (_: Exception) {
            DiagnosisReportLoadResult.Error("生成诊断报告失败，请检查网络后重试")
        }
    }

    // Matches "charset=" in any case, with optional spaces and an optional quote. It captures up
    // to the next semicolon or quote, and returns null when no charset parameter is present.
    private fun charsetName(contentType: String): String? =
        Regex("""charset\s*=\s*["']?([^;"']+)""", RegexOption.IGNORE_CASE).find(contentType)
            ?.groupValues
            ?.get(1)
            ?.trim()

    private companion object {
        const val BASIC_AUTH_USERNAME = "admin"
        const val BASIC_AUTH_PASSWORD = "<basic-auth-password>"
        const val CONNECT_TIMEOUT_MILLIS = 15000
        const val READ_TIMEOUT_MILLIS = 60000

        private val defaultHttpClient: HttpClient by lazy {
            HttpClient(Android) {
                // Keeps non-2xx responses from throwing, so load can build its HTTP status
                // message.
                expectSuccess = false
                // The request timeout caps the whole call at 60 s and the connect timeout caps
                // connecting at 15 s. The socket timeout allows 60 s of inactivity between data
                // packets.
                install(HttpTimeout) {
                    requestTimeoutMillis = READ_TIMEOUT_MILLIS.toLong()
                    connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS.toLong()
                    socketTimeoutMillis = READ_TIMEOUT_MILLIS.toLong()
                }
            }
        }
    }
}
