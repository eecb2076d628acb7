package cn.cydania.medical.device

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cydania.medical.data.DevicePreferences
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DeviceStatusViewModel(
    application: Application,
) : AndroidViewModel(application) {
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
        // A check already in flight makes repeated calls no-ops, so retries never run two startup
        // checks at once.
        if (job?.isActive == true) return
        mutableState.value = DeviceGateState.Checking
        job = viewModelScope.launch {
            val nextState = try {
                withContext(Dispatchers.IO) {
                    val context = getApplication<Application>()
                    val deviceSettings = DevicePreferences(context)
                    initializeAppSettingsOnce(
                        isInitialized = { deviceSettings.isRemoteSettingsInitialized() },
                        fetchSettings = { AppSettingsService(client).fetch(source = "demo") },
                        saveSettings = { settings -> deviceSettings.saveRemoteSettings(settings) },
                    ).onFailure { exception ->
                        if (exception is CancellationException) throw exception
                        // A settings sync failure is only logged, so the access check below still
                        // runs, and a later check tries the sync again while settings stay
                        // uninitialized.
                        Log.e(TAG, "首次启动设置同步失败，将在下次重试", exception)
                    }
                    checkStartupAccess(
                        fetchMerchant = { MerchantAppService(client).fetch(source = "demo") },
                        fetchDevice = {
                            DeviceStatusService(client).registerStatus(
                                collectDeviceInformation(context),
                            )
                        },
                    )
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that clearing the ViewModel stops the coroutine
                // instead of turning into a Failure state.
                throw exception
            } catch (exception: Exception) {
                DeviceGateState.Failure(
                    message = exception.startupFailureMessage(defaultMessage = "设备验证失败"),
                )
            }
            // This runs after withContext returns, so the state is published back on the scope's
            // dispatcher rather than on IO.
            mutableState.value = nextState
        }
    }

    override fun onCleared() {
        // viewModelScope is already cancelled here, so no check can still be using the client.
        client.close()
        super.onCleared()
    }

    private companion object {
        const val TAG = "DeviceStatusViewModel"
    }
}
