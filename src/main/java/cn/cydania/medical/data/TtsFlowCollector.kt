package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored TTS setting, or null when it is not set.
class TtsFlowCollector<T> (val thisUnsafeFlow: FlowCollector<String?>): FlowCollector<Preferences> {

    override suspend fun emit(p: Preferences) {
        // An unset TTS key yields null, which is emitted rather than replaced by a default.
        val print: String? = p[DevicePreferences.TTS]
        val data = print
        thisUnsafeFlow.emit(data)
    }
}
