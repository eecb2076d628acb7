/*
 * Overwrites the stored camera id within a preferences edit.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setCameraEdit(preferences: MutablePreferences, id: String) {
    preferences[DevicePreferences.CAMERA] = id
}
