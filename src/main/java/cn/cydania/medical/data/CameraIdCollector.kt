/*
 * Forwards each preferences snapshot downstream as only its stored camera id, null when unset.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

public class CameraIdCollector(private val collector: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DevicePreferences.CAMERA])
    }
}
