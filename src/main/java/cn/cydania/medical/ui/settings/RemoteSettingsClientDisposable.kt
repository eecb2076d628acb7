/*
 * Closes the wrapped HTTP client when the Compose effect that returned this object is disposed,
 * releasing its resources.
 */
package cn.cydania.medical.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import io.ktor.client.HttpClient

class RemoteSettingsClientDisposable(
    private val client: HttpClient,
) : DisposableEffectResult {
    override fun dispose() {
        client.close()
    }
}
