package cn.cydania.medical.device

import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import java.time.LocalDate
import java.util.concurrent.CancellationException

const val NETWORK_ERROR_MESSAGE = "无法连接接口服务器，请检查网络。"

suspend fun checkStartupAccess(
    today: LocalDate = LocalDate.now(),
    fetchApp: suspend () -> MerchantAppInfo,
    fetchDevice: suspend () -> DeviceStatusResult
): DeviceGateState {
    val appInfo = try {
        fetchApp()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        return DeviceGateState.Failure(startupFailureMessage(error, "SaaS 账号检查失败"))
    }

    // Status "N" is checked before expiry. A null expiry never blocks. The expiry date itself
    // still counts as valid because only dates before today block.
    val saasReason = when {
        appInfo.status == "N" -> "SaaS 账号未启用"
        appInfo.expired?.let(LocalDate::parse)?.isBefore(today) == true -> "SaaS 账号已过期（到期时间：${appInfo.expired}）"
        else -> null
    }

    // The device check runs only when the account is not blocked.
    return if (saasReason != null) {
        DeviceGateState.SaasBlocked(
            appName = appInfo.name,
            appDescription = appInfo.description,
            message = saasReason
        )
    } else try {
        val deviceResult = fetchDevice()
        DeviceGateState.Checked(
            access = deviceResult.access,
            expired = deviceResult.expired,
            appName = appInfo.name,
            appDescription = appInfo.description
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        DeviceGateState.Failure(
            message = startupFailureMessage(error, "设备验证失败"),
            appName = appInfo.name,
            appDescription = appInfo.description
        )
    }
}

/**
 * Any IOException or UnresolvedAddressException in the cause chain, or a cause message containing
 * a signal (case-insensitive), yields the network message. Otherwise only the top-level message is
 * used, falling back when it is null or blank.
 */
internal fun startupFailureMessage(error: Throwable, fallback: String): String {
    val networkSignals = listOf(
        "unable to resolve host",
        "no address associated with hostname",
        "failed to connect",
        "connection refused",
        "connection timed out",
        "connect timeout",
        "request timeout",
        "network is unreachable"
    )

    // Walk the cause chain looking for network failures.
    generateSequence(error) { current -> current.cause }.forEach { current ->
        if (current is IOException || current is UnresolvedAddressException) {
            return NETWORK_ERROR_MESSAGE
        }

        val currentMessage = current.message ?: return@forEach
        val normalizedMessage = currentMessage.lowercase()
        if (networkSignals.any { signal -> normalizedMessage.contains(signal) }) {
            return NETWORK_ERROR_MESSAGE
        }
    }

    return error.message?.takeIf { it.isNotBlank() } ?: fallback
}

fun trialRemainingDaysForHome(state: DeviceGateState): Long? {
    // Null unless the state is Checked with TRIAL access.
    return ((state as? DeviceGateState.Checked)?.access as? DeviceAccess.TRIAL)?.remainingDays
}

suspend fun initializeAppSettingsOnce(
    isInitialized: suspend () -> Boolean,
    fetch: suspend () -> RemoteAppSettings,
    save: suspend (RemoteAppSettings) -> Unit
): Result<Unit> {
    return try {
        // Fetch and save are skipped once initialized. Any throwable, cancellation included,
        // becomes a failure.
        if (!isInitialized()) {
            save(fetch())
        }
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
