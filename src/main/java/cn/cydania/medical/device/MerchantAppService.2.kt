package cn.cydania.medical.device

import java.time.LocalDate
import org.json.JSONObject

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
