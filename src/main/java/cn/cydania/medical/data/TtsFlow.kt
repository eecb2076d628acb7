/*
 * Turns each preferences snapshot into the stored TTS setting, or null.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TtsFlow(private val source: Flow<Preferences>): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Repeated equal values are passed on unfiltered.
        source.collect(TtsFlowCollector(collector))
    }
}
