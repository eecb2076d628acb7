/*
 * Plain value holding one merchant app's name, description, status and expiry.
 */
package cn.cydania.medical.device

data class MerchantAppInfo(
    val name: String,
    val description: String?,
    val status: String,
    val expired: String?
)
