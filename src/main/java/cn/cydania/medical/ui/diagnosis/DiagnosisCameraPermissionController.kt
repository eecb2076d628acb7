/*
 * Publishes camera permission status as a StateFlow, with refresh, request and settings actions.
 */
package cn.cydania.medical.ui.diagnosis

import kotlinx.coroutines.flow.StateFlow

interface DiagnosisCameraPermissionController {
    val status: StateFlow<DiagnosisCameraPermissionStatus>
    fun refresh()
    fun request()
    fun openAppSettings()
}
