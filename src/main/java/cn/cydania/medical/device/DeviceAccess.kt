/*
 * Maps a device's Y/N status flag and optional ISO trial and expiry dates to one DeviceAccess as
 * of a given day. A trial not yet past wins over everything, then status N blocks, and expiry is
 * checked last. Only ALLOWED and TRIAL permit app content.
 */
package cn.cydania.medical.device

import java.time.LocalDate
import java.time.temporal.ChronoUnit

sealed interface DeviceAccess {
    data object ALLOWED : DeviceAccess
    data class TRIAL(val remainingDays: Long) : DeviceAccess
    data object EXPIRED : DeviceAccess
    data object INACTIVE : DeviceAccess
}

fun DeviceAccess.allowsAppContent(): Boolean =
    this == DeviceAccess.ALLOWED || this is DeviceAccess.TRIAL

fun evaluateDeviceAccess(
    status: String,
    trial: String?,
    expired: String?,
    today: LocalDate,
    merchant: String = "aigcsst"
): DeviceAccess {
    require(status == "Y" || status == "N") { "设备状态无效" }

    val trialDate = trial?.let(LocalDate::parse)
    if (trialDate != null && !trialDate.isBefore(today)) {
        // The day count includes both ends: a trial ending today gives 1, and one ending tomorrow
        // gives 2.
        return DeviceAccess.TRIAL(ChronoUnit.DAYS.between(today, trialDate) + 1)
    }

    if (status == "N") return DeviceAccess.INACTIVE

    return when (expired) {
        null -> DeviceAccess.ALLOWED
        else -> if (LocalDate.parse(expired).isBefore(today)) {
            DeviceAccess.EXPIRED
        } else {
            DeviceAccess.ALLOWED
        }
    }
}
