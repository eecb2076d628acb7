/*
 * Pairs a DeviceAccess result with an optional expiry date string.
 */
package cn.cydania.medical.device

data class DeviceStatusResult(
    val access: DeviceAccess,
    val expired: String?
)
