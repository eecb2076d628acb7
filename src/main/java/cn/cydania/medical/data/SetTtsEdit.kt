/*
 * Sets the TTS engine package preference in an edit; a null package deletes the key instead.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setTtsEdit(
    preferences: MutablePreferences,
    enginePackage: String?,
) {
    if (enginePackage == null) preferences.remove(DevicePreferences.TTS)
    else preferences[DevicePreferences.TTS] = enginePackage
}
