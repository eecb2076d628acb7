/*
 * Saves a zoom ratio clamped to the zoom bounds; out-of-range input stores the nearest bound.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setCameraZoomEdit(preferences: MutablePreferences, zoomRatio: Float) {
    preferences[DevicePreferences.CAMERA_ZOOM] = zoomRatio.coerceIn(DevicePreferences.MIN_CAMERA_ZOOM, DevicePreferences.MAX_CAMERA_ZOOM)
}
