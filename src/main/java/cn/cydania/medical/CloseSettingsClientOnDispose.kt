/*
 * A Compose disposable-effect result that closes the supplied HTTP client when the effect is
 * disposed.
 */
package cn.cydania.medical

import androidx.compose.runtime.DisposableEffectResult

import io.ktor.client.HttpClient

class CloseSettingsClientOnDispose(private val settingsAuthClient: HttpClient) : DisposableEffectResult {
    override fun dispose() {
        settingsAuthClient.close()
    }
}
