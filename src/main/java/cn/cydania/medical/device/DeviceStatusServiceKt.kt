/*
 * Builds the device-information payload and validates and interprets the server's device-status
 * reply. parseDeviceStatus checks the echoed android_id and merchant against what was sent, then
 * passes status, trial and expired to evaluateDeviceAccess. httpResponseMessage turns a failed
 * reply into readable error text.
 */
@file:JvmName("DeviceStatusServiceKt")

package cn.cydania.medical.device

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

fun collectDeviceInformation(context: Context): JSONObject {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    // require throws IllegalArgumentException when the ID is null, blank or longer than 32
    // characters.
    require(!androidId.isNullOrBlank() && androidId.length <= 32) { "无法读取有效的 Android 设备标识" }
    val memory = ActivityManager.MemoryInfo()
    // If the service is unavailable, totalMem keeps its default of 0, so "memory" is sent as 0.
    context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(memory)
    return JSONObject().apply {
        put("merchant", "demo")
        put("androidId", androidId)
        put("brand", Build.BRAND)
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
        put("device", Build.DEVICE)
        put("product", Build.PRODUCT)
        put("display", Build.DISPLAY)
        put("fingerprint", Build.FINGERPRINT)
        put("hardware", Build.HARDWARE)
        put("cpu", Build.SUPPORTED_ABIS.joinToString(","))
        put("fireware", Build.VERSION.INCREMENTAL)
        put("version", "1.0")
        // Total memory in MiB, clamped to the unsigned 32-bit range
        put("memory", (memory.totalMem / 1_048_576L).coerceIn(0L, 4_294_967_295L))
    }
}

/**
 * Uses the first of message, error and detail that is present, non-null and non-blank after
 * trimming. A body that is not a JSON object falls back to the trimmed raw body, then to the
 * fallback text with the status code. For example, {"error":" denied "} gives "denied", and an
 * empty body with status 500 gives the fallback followed by "（HTTP 500）".
 */
fun httpResponseMessage(body: String, statusCode: Int, fallback: String): String {
    val responseMessage = runCatching {
        val json = JSONObject(body)
        listOf("message", "error", "detail")
            .firstNotNullOfOrNull { key ->
                if (json.has(key) && !json.isNull(key)) {
                    json.optString(key).trim().takeIf(String::isNotEmpty)
                } else {
                    null
                }
            }
    }.getOrNull()
    return responseMessage
        ?: body.trim().takeIf(String::isNotEmpty)
        ?: "$fallback（HTTP $statusCode）"
}

@Throws(JSONException::class)
fun parseDeviceAccess(
    json: String,
    androidId: String,
    today: LocalDate,
    merchant: String = "demo"
): DeviceAccess = parseDeviceStatus(json, androidId, today, merchant).access

@Throws(JSONException::class)
fun parseDeviceStatus(
    json: String,
    androidId: String,
    today: LocalDate,
    merchant: String = "demo"
): DeviceStatusResult {
    val payload = JSONObject(json)
    // A missing android_id throws JSONException, and a mismatch throws IllegalStateException.
    check(payload.getString("android_id") == androidId) { "服务器返回的设备标识不匹配" }
    // A missing or null merchant field is accepted; only a different value fails.
    check(!payload.has("merchant") || payload.isNull("merchant") || payload.getString("merchant") == merchant) {
        "服务器返回了其他商户的设备记录"
    }
    // isNull is true for both an absent key and JSON null, so either case yields Kotlin null.
    fun optionalString(name: String): String? = payload.isNull(name).takeUnless { it }?.let { payload.getString(name) }
    val expired = optionalString("expired")
    val access = evaluateDeviceAccess(
        status = payload.getString("status"),
        trial = optionalString("trial"),
        expired = expired,
        today = today,
        merchant = merchant
    )
    // The raw expired string is returned next to access so that callers can show it.
    return DeviceStatusResult(access, expired)
}
