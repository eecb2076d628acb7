/*
 * Asks the server for the newest app version for this device and returns the parsed result or
 * null. check() moves to the IO dispatcher and reads the device's Android ID. It builds the
 * endpoint URL from the API root, merchant, a fixed release channel and that ID, then sends a GET
 * with Basic auth on a client that has timeouts. A failed request, a non-2xx status, a 204 or a
 * blank body all give null. Any other body is passed to parseAppVersionResponse.
 */
package cn.cydania.medical

import android.content.Context
import android.provider.Settings
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.basicAuth
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通过 GET {appVersionEndpoint(...)}（[apiBaseUrl] 为 API 根）查询服务端版本与更新包地址。
 * 设备 ID 使用 [Settings.Secure.ANDROID_ID]，响应由 [parseAppVersionResponse] 解析。
 */
class AppVersionChecker(
    private val context: Context,
    private val apiBaseUrl: String = BuildConfig.MEDICAL_API_BASE_URL,
    private val merchant: String = "demo",
    private val httpClient: HttpClient = defaultVersionHttpClient
) {

    companion object {
        private const val TAG = "AppVersionChecker"
        private const val BASIC_AUTH_USERNAME = "YOUR_BASIC_AUTH_USERNAME"
        private const val BASIC_AUTH_PASSWORD = "YOUR_BASIC_AUTH_PASSWORD"
        /**
         * One client is shared by every instance that uses the default. A request fails after 8 s
         * in total, after 5 s spent connecting, or after 8 s with no socket data.
         */
        private val defaultVersionHttpClient: HttpClient = HttpClient(Android) {
            install(HttpTimeout) {
                requestTimeoutMillis = 8_000
                connectTimeoutMillis = 5_000
                socketTimeoutMillis = 8_000
            }
        }
    }

    /**
     * @return 解析得到的版本信息；无法获取设备 ID、请求失败、HTTP 204/非 2xx、响应为空或解析失败时返回 null。
     */
    suspend fun check(): AppVersionInfo? =
        withContext(Dispatchers.IO) {
            val deviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // The URL cannot be built without an ID, so this returns null before any network call.
            if (deviceId.isNullOrBlank()) return@withContext null

            val channel = "release"
            val url = appVersionEndpoint(apiBaseUrl, merchant, channel, deviceId)
            Log.i(TAG, "版本检查 URL=$url")

            // runCatching logs any exception from the request, the body read or parsing, and turns
            // it into null.
            runCatching {
                val httpResponse = httpClient.get(url) {
                    basicAuth(BASIC_AUTH_USERNAME, BASIC_AUTH_PASSWORD)
                }
                // A 204 has no body, so it is treated as empty and the blank check below rejects
                // it.
                val body = if (httpResponse.status.value == 204) {
                    ""
                } else {
                    httpResponse.bodyAsText()
                }
                Log.i(TAG, "版本检查响应 status=${httpResponse.status.value}, json=$body")
                if (!httpResponse.status.isSuccess() || body.isBlank()) return@runCatching null
                parseAppVersionResponse(body)?.also { ver ->
                    Log.i(TAG, "升级下载 URL（原样使用 JSON）：${ver.downloadUrl}")
                }
            }.getOrElse { e ->
                Log.e(TAG, "版本检查失败 URL=$url", e)
                null
            }
        }
}
