/*
 * Queries the remote prescription endpoint and returns its non-blank result lines. search
 * normalizes the base URL, sends credentials plus search and count parameters, rejects non-success
 * statuses and parses the body as a JSON array; every failure except cancellation leaves as
 * PrescriptionServiceException.
 */
package cn.cydania.medical.ui.prescription

import cn.cydania.medical.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONArray

class KtorPrescriptionService(
    private val client: HttpClient = defaultPrescriptionHttpClient,
    private val apiBaseUrl: String = BuildConfig.MEDICAL_API_BASE_URL,
) : PrescriptionService {

    override suspend fun search(search: String, count: Int): List<String> {
        return try {
            // Make sure the base URL always carries the /v3 API prefix exactly once.
            val baseUrl = apiBaseUrl.trimEnd('/').let { if (it.endsWith("/v3")) it else "$it/v3" }
            // Base "x/" becomes "x/v3" and "x/v3/" stays "x/v3", so the request path carries a
            // single prefix.
            val response = client.get("$baseUrl/prescription/sss") {
                basicAuth("<username>", "<password>")
                parameter("search", search)
                parameter("count", count)
            }
            if (!response.status.isSuccess()) {
                throw PrescriptionServiceException("方剂查询失败（HTTP ${response.status.value}）")
            }
            val body = response.bodyAsText()
            // A body that is not a JSON array throws here and ends in the generic catch below.
            val items = JSONArray(body)
            buildList {
                for (i in 0 until items.length()) {
                    // Entries are trimmed and blank ones dropped, so [" a ", ""] yields ["a"].
                    val line = items.optString(i).trim()
                    if (line.isNotEmpty()) add(line)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown untouched so coroutine cancellation is not turned into a service error by
            // the catch-all below.
            throw e
        } catch (e: PrescriptionServiceException) {
            // Keeps the HTTP-status message instead of rewrapping it.
            throw e
        } catch (e: IOException) {
            throw PrescriptionServiceException("网络连接失败，请检查网络后重试", e)
        } catch (e: Exception) {
            throw PrescriptionServiceException("方剂服务暂时不可用，请稍后重试", e)
        }
    }
}
