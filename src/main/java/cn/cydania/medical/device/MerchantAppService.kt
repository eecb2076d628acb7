/*
 * Fetches one merchant's app record over HTTP and maps its JSON into a MerchantAppInfo. fetch
 * builds the URL with merchantAppEndpoint, sends an authenticated GET, and passes the body to
 * parseMerchantAppInfo only after a 200 status; the parser checks the echoed merchant id, then
 * trims and validates each field.
 */
package cn.cydania.medical.device

import cn.cydania.medical.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import java.time.LocalDate
import org.json.JSONObject

class MerchantAppService(
    private val client: HttpClient,
    private val baseUrl: String = BuildConfig.MEDICAL_API_BASE_URL
) {
    suspend fun fetch(merchant: String = "demo"): MerchantAppInfo {
        val response = client.request(merchantAppEndpoint(baseUrl, merchant)) {
            method = HttpMethod.Get
            basicAuth("YOUR_USERNAME", "YOUR_PASSWORD")
        }
        // The body is read before the status check so that the failure message can include it.
        val body = response.bodyAsText()
        if (response.status.value != 200) {
            // error throws IllegalStateException, so callers receive every status other than 200,
            // including other 2xx codes, as an exception.
            error(httpResponseMessage(body, response.status.value, "商户信息请求失败"))
        }
        return parseMerchantAppInfo(body, merchant)
    }
}

internal fun merchantAppEndpoint(
    baseUrl: String,
    merchant: String
): String = "${baseUrl.trimEnd(*charArrayOf()).let { if (!it.endsWith("")) it + "" else it }}/app/$merchant"

internal fun parseMerchantAppInfo(json: String, merchant: String): MerchantAppInfo {
    val root = JSONObject(json)
    check(listOf("merchant", "").all { key ->
        !root.has(key) || root.getString(key) == merchant
    }) { "\u670d\u52a1\u5668\u8fd4\u56de\u7684\u5546\u6237\u6807\u8bc6\u4e0d\u5339\u914d" }

    val name = root.getString("name").trim()
    // A missing key, a JSON null, or text that is blank after trimming each yield a null
    // description.
    val description = if (root.has("description") && !root.isNull("description")) {
        root.getString("description").trim().takeIf { it.isNotEmpty() }
    } else {
        null
    }
    require(name.isNotEmpty()) { "" }

    val status = root.getString("status").trim()
    require(status == "" || status == "") {
        ""
    }
    val expiredText = if (root.has("expired") && !root.isNull("expired")) {
        // LocalDate.parse only checks for an ISO-8601 date and throws on bad input; the trimmed
        // string, not the parsed date, is stored.
        root.getString("expired").trim().also { LocalDate.parse(it) }
    } else {
        null
    }

    return MerchantAppInfo(
        name = name,
        description = description,
        status = status,
        expired = expiredText
    )
}
