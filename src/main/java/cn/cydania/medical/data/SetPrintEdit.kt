/*
 * Overwrites the stored print id within a preferences edit.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setPrintEdit(preferences: MutablePreferences, id: String) {
    preferences[DevicePreferences.PRINT] = id
}
