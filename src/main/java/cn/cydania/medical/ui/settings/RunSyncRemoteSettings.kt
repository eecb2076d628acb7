/*
 * Picks which sync action to run and returns its Result unchanged. A caller-supplied action wins.
 * Otherwise a default is built that hands syncRemoteAppSettings two steps: one fetches the demo
 * settings with the given client, and the other saves them into the device preferences. The chosen
 * action is invoked exactly once.
 */
package cn.cydania.medical.ui.settings

import cn.cydania.medical.data.DevicePreferences
import cn.cydania.medical.device.syncRemoteAppSettings
import io.ktor.client.HttpClient

internal suspend fun runSyncRemoteSettings(
    syncRemoteSettings: (suspend () -> Result<Unit>)?,
    preferences: DevicePreferences,
    client: HttpClient,
): Result<Unit> {
    // Without a custom sync action, fetch the demo settings and store them in the preferences.
    return (
        syncRemoteSettings
            ?: suspend {
                syncRemoteAppSettings(
                    {
                        fetchDemoRemoteSettings(client)
                    },
                    { settings ->
                        saveRemoteSettingsTo(preferences, settings)
                    },
                )
            }
        ).invoke()
}
