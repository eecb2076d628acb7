package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Maps each preferences snapshot to whether the stored remote settings are current.
class RemoteSettingsFlowCollector<T>(val thisUnsafeFlow: FlowCollector<Boolean>): FlowCollector<Preferences> {

    override suspend fun emit(p: Preferences) {
        // A missing initialized flag counts as false; a missing schema is passed on as null.
        val initialized = p[DevicePreferences.REMOTE_SETTINGS_INITIALIZED] ?: false
        val schema = p[DevicePreferences.REMOTE_SETTINGS_SCHEMA]
        val current = remoteSettingsAreCurrent(initialized, schema)
        thisUnsafeFlow.emit(current)
    }
}
