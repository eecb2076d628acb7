package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored TTS setting, or null when it is not set.
class TtsFlowCollector(private val collector: FlowCollector<String?>): FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An unset TTS key yields null, which is emitted rather than replaced by a default.
        collector.emit(value[DevicePreferences.TTS])
    }
}
