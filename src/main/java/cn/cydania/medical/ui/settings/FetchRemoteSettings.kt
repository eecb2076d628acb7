/*
 * Fetches remote app settings by passing "demo" to an AppSettingsService built on the caller's
 * HTTP client.
 */
package cn.cydania.medical.ui.settings

import cn.cydania.medical.device.AppSettingsService
import cn.cydania.medical.device.RemoteAppSettings
import io.ktor.client.HttpClient

internal suspend fun fetchDemoRemoteSettings(client: HttpClient): RemoteAppSettings =
    AppSettingsService(client).fetch("demo")
