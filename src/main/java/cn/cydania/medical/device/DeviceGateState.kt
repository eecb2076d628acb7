/*
 * Models the gate's phases: checking, checked with an access result plus optional expiry and app
 * details, blocked, or failed. Only SaasBlocked requires an app name.
 */
package cn.cydania.medical.device

sealed interface DeviceGateState {
    data object Checking : DeviceGateState

    data class Checked(
        val access: DeviceAccess,
        val expired: String? = null,
        val appName: String? = null,
        val appDescription: String? = null
    ) : DeviceGateState

    data class SaasBlocked(
        val appName: String,
        val appDescription: String?,
        val message: String
    ) : DeviceGateState

    data class Failure(
        val message: String,
        val appName: String? = null,
        val appDescription: String? = null
    ) : DeviceGateState
}
