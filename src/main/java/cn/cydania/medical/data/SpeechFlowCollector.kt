package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored speech setting, or null when it is not set.
class SpeechFlowCollector(private val collector: FlowCollector<String?>): FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An unset speech key yields null, emitted as is rather than replaced by a default.
        collector.emit(value[DevicePreferences.SPEECH])
    }
}
