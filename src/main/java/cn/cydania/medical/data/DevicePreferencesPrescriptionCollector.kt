/*
 * Turns each Preferences snapshot into one Boolean sent downstream, taken from the PRESCRIPTION
 * entry.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DevicePreferencesPrescriptionCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences>{
    override suspend fun emit(value: Preferences) {
        // An unset key defaults to true.
        val prescription = value[DevicePreferences.PRESCRIPTION] ?: true
        collector.emit(prescription)
    }
}
