/*
 * Turns each preferences snapshot into whether the stored remote settings are current.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RemoteSettingsFlow(private val source: Flow<Preferences>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a new collection of source.
        source.collect(RemoteSettingsFlowCollector(collector))
    }
}
