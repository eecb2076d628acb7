package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored speech setting, or null when it is not set.
class SpeechFlowCollector<T> (val thisUnsafeFlow: FlowCollector<String?>): FlowCollector<Preferences> {

    override suspend fun emit(p: Preferences) {
        // An unset speech key yields null, emitted as is rather than replaced by a default.
        val print: String? = p[DevicePreferences.SPEECH]
        val data = print
        thisUnsafeFlow.emit(data)
    }
}
