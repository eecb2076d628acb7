/*
 * Maps each preferences snapshot to a camera zoom ratio, falling back to the default when unset
 * and clamping either value to the minimum–maximum zoom range.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

public class CameraZoomCollector(private val collector: FlowCollector<Float>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            (value[DevicePreferences.CAMERA_ZOOM] ?: DevicePreferences.DEFAULT_CAMERA_ZOOM)
                .coerceIn(DevicePreferences.MIN_CAMERA_ZOOM, DevicePreferences.MAX_CAMERA_ZOOM)
        )
    }
}
