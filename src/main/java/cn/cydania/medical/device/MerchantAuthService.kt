/*
 * Posts a merchant user's username and password as a multipart form to the merchant auth URL, then
 * turns the HTTP status into normal return or a MerchantAuthException. The call returns normally
 * only when the server answers 200.
 */
package cn.cydania.medical.device

import cn.cydania.medical.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode

internal class MerchantAuthService(
    private val client: HttpClient,
    private val baseUrl: String = BuildConfig.MEDICAL_API_BASE_URL
) {
    suspend fun authenticate(
        merchant: String,
        username: String,
        password: String
    ) {
        val response = client.post(merchantAuthEndpoint(baseUrl, merchant)) {
            basicAuth("YOUR_API_USERNAME", "YOUR_API_PASSWORD")
            // The user's credentials travel in the form body, apart from the fixed Basic
            // credentials set on the request.
            setBody(
                MultiPartFormDataContent(
                    formData {
                        append("username", username)
                        append("password", password)
                    }
                )
            )
        }

        // A 401 maps to a wrong-username-or-password message; any other status besides 200 throws
        // with an empty message.
        when (response.status) {
            HttpStatusCode.OK -> Unit
            HttpStatusCode.Unauthorized -> throw MerchantAuthException("用户名或密码错误")
            else -> throw MerchantAuthException("")
        }
    }
}
