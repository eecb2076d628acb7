/*
 * Fetches a merchant's settings over HTTP and turns the JSON body into a RemoteAppSettings value.
 * fetch builds the URL with appSettingsEndpoint and rejects non-200 replies. It then hands the
 * text to parseRemoteAppSettings, which validates each field and throws on bad input.
 * syncRemoteAppSettings runs a fetch-then-save pair and turns any exception into a failed Result.
 */
package cn.cydania.medical.device

import cn.cydania.medical.BuildConfig
import cn.cydania.medical.data.DevicePreferences
import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import java.math.BigDecimal
import org.json.JSONObject

class AppSettingsService(
    private val client: HttpClient,
    private val baseUrl: String = BuildConfig.MEDICAL_API_BASE_URL
) {
    suspend fun fetch(merchant: String = "demo"): RemoteAppSettings {
        val response = client.prepareGet(appSettingsEndpoint(baseUrl, merchant)) {
            basicAuth("API_USERNAME", "API_PASSWORD")
        }.execute()
        val text = response.bodyAsText()
        val status = response.status.value
        // Only exactly 200 counts as success, so other 2xx codes also throw.
        if (status != 200) {
            throw IllegalStateException("应用设置请求失败（HTTP $status）")
        }
        return parseRemoteAppSettings(text, merchant)
    }
}

/**
 * Trims the value and returns null for "default" in any letter case: " Default " gives null, " x "
 * gives "x".
 */
fun remoteTtsPreference(value: String): String? {
    val normalized = value.trim()
    return normalized.takeUnless { it.equals("default", ignoreCase = true) }
}

fun remoteSttPreference(value: String): String? {
    val normalized = value.trim()
    return normalized.takeUnless { it.equals("default", ignoreCase = true) }
}

fun appSettingsEndpoint(baseUrl: String, merchant: String): String {
    // Trailing slashes are dropped and /v3 is added only if missing, so "base/" and "base/v3" both
    // lead to "base/v3/app/demo/settings".
    val root = baseUrl.trimEnd('/').let { if (it.endsWith("/v3")) it else "$it/v3" }
    return "$root/app/$merchant/settings"
}

fun parseRemoteAppSettings(json: String, merchant: String): RemoteAppSettings {
    val obj = JSONObject(json)
    // Every merchant identifier present in the response must match the requested merchant.
    val serverMerchant = listOf("merchant", "id")
        .filter { obj.has(it) }
        .map { obj.requireString(it) }
    check(serverMerchant.isNotEmpty()) { "服务器响应缺少商户标识" }
    check(serverMerchant.all { it == merchant }) { "服务器返回的商户标识不匹配" }
    // A numeric camera value goes through BigDecimal, so 1.0 and 1 both become "1". A JSON null
    // matches neither branch and fails.
    val cameraIndex = when (val value = obj.get("camera")) {
        is String -> value.trim()
        is Number -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
        else -> error("camera 不是有效的字符串或数字")
    }
    require(cameraIndex.isNotEmpty()) { "camera 不能为空" }
    val tts = obj.requireString("tts").trim()
    require(tts.isNotEmpty()) { "tts 不能为空" }
    val stt = obj.requireString("stt").trim()
    require(stt.isNotEmpty()) { "stt 不能为空" }
    // An absent or null zoom gives null. Otherwise a number or numeric string is accepted, NaN is
    // rejected and the result is clamped into the DevicePreferences range.
    val zoom = if (obj.has("zoom") && !obj.isNull("zoom")) {
        when (val value = obj.get("zoom")) {
            is Number -> value.toFloat()
            is String -> value.trim().toFloatOrNull() ?: error("zoom 不是有效的数字")
            else -> error("zoom 不是有效的数字")
        }.also { require(!it.isNaN()) { "zoom 不是有效的数字" } }.coerceIn(DevicePreferences.MIN_CAMERA_ZOOM, DevicePreferences.MAX_CAMERA_ZOOM)
    } else {
        null
    }
    return RemoteAppSettings(
        report = obj.requireBoolean("report"),
        picture = obj.requireBoolean("picture"),
        cameraId = cameraIndex,
        ttsEngine = tts,
        sttEngine = stt,
        zoomRatio = zoom,
        prescription = if (obj.has("prescription")) obj.requireBoolean("prescription") else true
    )
}

/**
 * Non-string values such as numbers are rejected, not converted.
 */
private fun JSONObject.requireString(key: String): String {
    val value = get(key)
    require(value is String) { "$key 不是有效的字符串" }
    return value
}

/**
 * Accepts real booleans or the strings "true"/"false" in any letter case.
 */
private fun JSONObject.requireBoolean(key: String): Boolean {
    return when (val value = get(key)) {
        is Boolean -> value
        is String -> when (value.lowercase()) {
            "true" -> true
            "false" -> false
            else -> error("$key 不是有效的布尔值")
        }
        else -> error("$key 不是有效的布尔值")
    }
}

suspend fun syncRemoteAppSettings(
    fetch: suspend () -> RemoteAppSettings,
    save: suspend (RemoteAppSettings) -> Unit
): Result<Unit> = runCatching {
    // save runs only if fetch returns, and exceptions from either end up in the Result.
    save(fetch())
}
