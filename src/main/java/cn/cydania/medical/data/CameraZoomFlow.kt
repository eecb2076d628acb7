package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collection of this flow collects upstream again; snapshots reach CameraZoomCollector.
 */
class CameraZoomFlow(private val upstream: Flow<Preferences>): Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(CameraZoomCollector(collector))
    }
}
