/*
 * Runs the device's startup gate check and publishes its outcome as a DeviceGateState through a
 * StateFlow. The view model runs one check at a time on the IO dispatcher. Each check first syncs
 * remote settings once, where a failure is only logged. It then calls checkStartupAccess, which
 * checks the merchant account and reaches device registration only if the account is neither
 * disabled nor expired. startupFailureMessage turns errors into user-facing text, and every catch
 * rethrows cancellation so that clearing the scope stops the work instead of reporting a failure.
 */
package cn.cydania.medical.device

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cydania.medical.data.DevicePreferences
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceStatusViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * One client is shared by every service call in a check and is closed in onCleared.
     */
    private val client = HttpClient(Android) {
        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 15_000
        }
    }

    private val mutableState = MutableStateFlow<DeviceGateState>(DeviceGateState.Checking)
    val state: StateFlow<DeviceGateState> = mutableState.asStateFlow()

    private var job: Job? = null

    init {
        check()
    }

    fun check() {
        // A call made while a check is still running is ignored, so the state is not reset to
        // Checking and no second set of requests starts.
        if (job?.isActive == true) return
        mutableState.value = DeviceGateState.Checking
        job = viewModelScope.launch {
            val nextState = try {
                withContext(Dispatchers.IO) {
                    val context = getApplication<Application>()
                    val deviceSettings = DevicePreferences(context)
                    // A failed settings sync does not block startup; it is logged and retried on a
                    // later check because the settings stay uninitialized.
                    initializeAppSettingsOnce(
                        isInitialized = { deviceSettings.isRemoteSettingsInitialized() },
                        fetch = { AppSettingsService(client).fetch(merchant = "demo") },
                        save = { settings -> deviceSettings.saveRemoteSettings(settings) },
                    ).onFailure { exception ->
                        if (exception is CancellationException) throw exception
                        Log.e(TAG, "首次启动设置同步失败，将在下次重试", exception)
                    }
                    checkStartupAccess(
                        fetchApp = { MerchantAppService(client).fetch(merchant = "demo") },
                        fetchDevice = {
                            DeviceStatusService(client).registerStatus(
                                collectDeviceInformation(context),
                            )
                        },
                    )
                }
            } catch (exception: CancellationException) {
                // Rethrown so that clearing the view model does not publish a Failure state.
                throw exception
            } catch (exception: Exception) {
                DeviceGateState.Failure(
                    message = startupFailureMessage(exception, "设备验证失败"),
                )
            }
            // Set after withContext returns, so the state flow receives exactly one result per
            // check.
            mutableState.value = nextState
        }
    }

    override fun onCleared() {
        client.close()
        super.onCleared()
    }

    private companion object {
        const val TAG = "DeviceStatusViewModel"
    }
}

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

    val saasReason = when {
        appInfo.status == "N" -> "SaaS 账号未启用"
        // The status check comes first. Expiry is parsed as an ISO date and blocks only when it is
        // strictly before today, so an account expiring today still passes. A malformed date
        // throws out of this function, and the view model's catch maps it to Failure.
        appInfo.expired?.let(LocalDate::parse)?.isBefore(today) == true -> "SaaS 账号已过期（到期时间：${appInfo.expired}）"
        else -> null
    }

    // Device registration is skipped entirely for a blocked account.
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
 * Any IOException or UnresolvedAddressException anywhere in the cause chain ends the walk with the
 * network message. Otherwise each message is lowercased and matched, so a wrapper whose cause
 * reads "Failed to connect to host" matches "failed to connect".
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

    // A null or blank top-level message falls back to the caller's text; messages of causes are
    // never shown.
    return error.message?.takeIf { it.isNotBlank() } ?: fallback
}

/**
 * Returns null for any state other than Checked with TRIAL access.
 */
fun trialRemainingDaysForHome(state: DeviceGateState): Long? {
    return ((state as? DeviceGateState.Checked)?.access as? DeviceAccess.TRIAL)?.remainingDays
}

/**
 * Fetches only when not yet initialized. Because every Throwable is caught, cancellation also ends
 * up inside the Result, and callers must rethrow it themselves, as the view model does.
 */
suspend fun initializeAppSettingsOnce(
    isInitialized: suspend () -> Boolean,
    fetch: suspend () -> RemoteAppSettings,
    save: suspend (RemoteAppSettings) -> Unit
): Result<Unit> {
    return try {
        if (!isInitialized()) {
            save(fetch())
        }
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
