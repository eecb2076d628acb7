/*
 * Lazily creates one shared Android-engine HTTP client on first use, with a 15-second connect
 * timeout and 30-second request and socket timeouts.
 */
@file:JvmName("PrescriptionServiceKt")

package cn.cydania.medical.ui.prescription

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout

internal val defaultPrescriptionHttpClient: HttpClient by lazy {
    HttpClient(Android) {
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }
    }
}
