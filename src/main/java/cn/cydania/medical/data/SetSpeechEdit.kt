/*
 * Sets the speech service component preference in an edit; a null component deletes the key
 * instead.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setSpeechEdit(
    preferences: MutablePreferences,
    serviceComponent: String?,
) {
    if (serviceComponent == null) preferences.remove(DevicePreferences.SPEECH)
    else preferences[DevicePreferences.SPEECH] = serviceComponent
}
