package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored print setting, or null when it is not set.
class PrintFlowCollector<T> (val thisUnsafeFlow: FlowCollector<String?>): FlowCollector<Preferences> {

    override suspend fun emit(p: Preferences) {
        // A missing key reads as null and is emitted as is, with no default.
        val print: String? = p[DevicePreferences.PRINT]
        val data = print
        thisUnsafeFlow.emit(data)
    }
}
