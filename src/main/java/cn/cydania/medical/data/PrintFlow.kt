/*
 * Turns each preferences snapshot into the stored print setting, or null.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrintFlow(private val source: Flow<Preferences>): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect starts a new collection of source.
        source.collect(PrintFlowCollector(collector))
    }
}
