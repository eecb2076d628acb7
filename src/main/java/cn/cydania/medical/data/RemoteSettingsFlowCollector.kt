package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Maps each preferences snapshot to whether the stored remote settings are current.
class RemoteSettingsFlowCollector(private val collector: FlowCollector<Boolean>): FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing initialized flag counts as false; a missing schema is passed on as null.
        val initialized = value[DevicePreferences.REMOTE_SETTINGS_INITIALIZED] ?: false
        val schema = value[DevicePreferences.REMOTE_SETTINGS_SCHEMA]
        val current = remoteSettingsAreCurrent(initialized, schema)
        collector.emit(current)
    }
}
