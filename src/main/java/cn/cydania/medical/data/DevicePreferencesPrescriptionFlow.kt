/*
 * Presents the PRESCRIPTION setting as a Boolean flow by wrapping each downstream collector.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DevicePreferencesPrescriptionFlow(private val upstream: Flow<Preferences>): Flow<Boolean>{
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Suspends until upstream completes or collection is cancelled.
        upstream.collect(DevicePreferencesPrescriptionCollector(collector))
    }
}
