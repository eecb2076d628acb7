/*
 * Maps each Preferences snapshot to the REPORT entry and forwards it downstream.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DevicePreferencesReportCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences>{
    override suspend fun emit(value: Preferences) {
        // An absent entry means true.
        val report = value[DevicePreferences.REPORT] ?: true
        collector.emit(report)
    }
}
