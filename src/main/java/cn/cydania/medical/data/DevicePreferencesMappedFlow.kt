/*
 * Turns a source Flow of untyped values into a Flow<String> by collecting the source anew for each
 * collector and passing that collector to DevicePreferencesMappedCollector.
 */
package cn.cydania.medical.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DevicePreferencesMappedFlow(
    private val source: Flow<Any?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(DevicePreferencesMappedCollector(collector))
    }
}
