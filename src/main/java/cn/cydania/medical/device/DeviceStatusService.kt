/*
 * Sends collected device information as JSON in an HTTP PUT to the merchant device-status endpoint
 * and turns the reply into an access decision. registerStatus logs the raw reply, raises an error
 * on any non-200 status, and otherwise hands the body to parseDeviceStatus. register keeps only
 * the access part.
 */
package cn.cydania.medical.device

import cn.cydania.medical.BuildConfig
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.time.LocalDate
import org.json.JSONObject

/** Registers a device with the server and returns its access status. */
class DeviceStatusService(
    private val client: HttpClient,
    private val baseUrl: String = BuildConfig.MEDICAL_API_BASE_URL
) {
    suspend fun register(information: JSONObject, today: LocalDate = LocalDate.now()): DeviceAccess =
        registerStatus(information, today).access

    suspend fun registerStatus(information: JSONObject, today: LocalDate = LocalDate.now()): DeviceStatusResult {
        val response = client.put("${merchantAppEndpoint(baseUrl, "demo")}/device/status") {
            basicAuth("admin", "<password>")
            contentType(ContentType.Application.Json)
            setBody(information.toString())
        }
        val body = response.bodyAsText()
        // getString throws JSONException if the information object has no "merchant" key.
        Log.i("DeviceStatusService", "device/status merchant=${information.getString("merchant")} response=$body")
        // Only exactly 200 succeeds, so a 204 also fails; error throws IllegalStateException with
        // the server-derived text.
        if (response.status.value != 200) {
            error(httpResponseMessage(body, response.status.value, "设备验证请求失败"))
        }
        // The sent androidId and merchant are passed on so that parsing rejects a reply meant for
        // another device or merchant.
        return parseDeviceStatus(
            body,
            information.getString("androidId"),
            today,
            information.getString("merchant")
        )
    }
}
