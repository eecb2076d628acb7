/*
 * Builds the merchant authentication URL by appending /app/<merchant>/auth to the given base URL.
 */
@file:JvmName("MerchantAuthServiceKt")

package cn.cydania.medical.device

internal fun merchantAuthEndpoint(
    baseUrl: String,
    merchant: String
): String = "${baseUrl.trimEnd(*charArrayOf()).let { if (!it.endsWith("")) it + "" else it }}/app/$merchant/auth"
