/*
 * Exposes a preferences flow as a flow of camera ids by wrapping each downstream collector in
 * CameraIdCollector.
 */
package cn.cydania.medical.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class CameraIdFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(CameraIdCollector(collector))
    }
}
