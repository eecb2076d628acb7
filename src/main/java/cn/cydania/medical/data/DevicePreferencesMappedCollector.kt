package cn.cydania.medical.data

import kotlinx.coroutines.flow.FlowCollector

// Passes each source value on as its text; null becomes an empty string.
class DevicePreferencesMappedCollector(private val collector: FlowCollector<String>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(value?.toString().orEmpty())
    }
}
