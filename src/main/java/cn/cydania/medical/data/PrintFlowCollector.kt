package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored print setting, or null when it is not set.
class PrintFlowCollector(private val collector: FlowCollector<String?>): FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key reads as null and is emitted as is, with no default.
        collector.emit(value[DevicePreferences.PRINT])
    }
}
