/*
 * Stores fetched remote settings in the device preferences and serves as the save step of the
 * default settings sync.
 */
package cn.cydania.medical.ui.settings

import cn.cydania.medical.data.DevicePreferences
import cn.cydania.medical.device.RemoteAppSettings

internal suspend fun saveRemoteSettingsTo(
    preferences: DevicePreferences,
    settings: RemoteAppSettings,
) {
    preferences.saveRemoteSettings(settings)
}
