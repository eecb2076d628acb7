/*
 * Turns each Preferences snapshot into one Boolean sent downstream, read from the PICTURE entry.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DevicePreferencesPictureCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences>{
    override suspend fun emit(value: Preferences) {
        // A snapshot without the key counts as true.
        val picture = value[DevicePreferences.PICTURE] ?: true
        collector.emit(picture)
    }
}
