package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TtsFlow(val thisUnsafeTransform: Flow<Preferences>): Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // One value per preferences snapshot, in order; unchanged values are still re-emitted.
        thisUnsafeTransform.collect(TtsFlowCollector<String?>(collector))
    }
}
