/*
 * Holds shared inquiry constants and one Ktor client, built lazily on first access and reused
 * afterwards.
 */
package cn.cydania.medical.ui.inquiry

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout

internal const val INQUIRY_USERNAME: String = "admin"

internal const val INQUIRY_PASSWORD = "<INQUIRY_PASSWORD>"

internal val defaultInquiryHttpClient: HttpClient by lazy {
    HttpClient(Android) {
        // Requests and socket reads may take up to 120 s; connecting may take up to 15 s.
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 120_000
        }
    }
}
