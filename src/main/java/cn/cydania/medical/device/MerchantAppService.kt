package cn.cydania.medical.device

import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

class MerchantAppService(
    private val client: HttpClient,
    private val baseUrl: String = "https://api.medical-saas.example/v3"
) {
    suspend fun fetch(merchant: String = "demo"): MerchantAppInfo {
        val response = client.request(merchantAppEndpoint(baseUrl, merchant)) {
            method = HttpMethod.Get
            basicAuth("YOUR_USERNAME", "YOUR_PASSWORD")
        }
        // The body is read before the status check so failure messages can use it.
        val body = response.bodyAsText()
        // Only exactly 200 is accepted. error() throws IllegalStateException.
        if (response.status.value != 200) {
            error(httpResponseMessage(body, response.status.value, "商户信息请求失败"))
        }
        return parseMerchantAppInfo(body, merchant)
    }
}
