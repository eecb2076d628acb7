/*
 * Copies remote app settings into a preferences edit and marks the store initialized at the
 * current schema version.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.MutablePreferences

import cn.cydania.medical.device.RemoteAppSettings
import cn.cydania.medical.device.remoteSttPreference
import cn.cydania.medical.device.remoteTtsPreference

internal suspend fun saveRemoteSettingsEdit(
    preferences: MutablePreferences,
    settings: RemoteAppSettings,
) {
    preferences[DevicePreferences.REPORT] = settings.report
    preferences[DevicePreferences.PICTURE] = settings.picture
    preferences[DevicePreferences.PRESCRIPTION] = settings.prescription
    preferences[DevicePreferences.CAMERA] = settings.cameraId
    // Engine values are mapped to stored preferences; when the mapping yields null the key is
    // removed rather than left stale.
    remoteTtsPreference(settings.ttsEngine)
        ?.let { preferences[DevicePreferences.TTS] = it }
        ?: preferences.remove(DevicePreferences.TTS)
    remoteSttPreference(settings.sttEngine)
        ?.let { preferences[DevicePreferences.SPEECH] = it }
        ?: preferences.remove(DevicePreferences.SPEECH)
    // Zoom is only written when provided; a null ratio keeps any previously stored zoom, unlike
    // the engine keys.
    settings.zoomRatio?.let { preferences[DevicePreferences.CAMERA_ZOOM] = it }
    preferences[DevicePreferences.REMOTE_SETTINGS_INITIALIZED] = true
    // Schema version of the stored remote settings
    preferences[DevicePreferences.REMOTE_SETTINGS_SCHEMA] = REMOTE_SETTINGS_SCHEMA_VERSION
}
