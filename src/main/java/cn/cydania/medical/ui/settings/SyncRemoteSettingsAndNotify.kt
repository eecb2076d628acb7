/*
 * Runs the remote settings sync on the IO dispatcher and folds any ordinary exception into a
 * failed Result. It then clears the caller's syncing flag and shows a snackbar saying whether the
 * sync succeeded or should be retried.
 */
package cn.cydania.medical.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cn.cydania.medical.data.DevicePreferences
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncRemoteSettingsAndNotify(
    snackbarHostState: SnackbarHostState,
    syncRemoteSettings: (suspend () -> Result<Unit>)?,
    preferences: DevicePreferences,
    client: HttpClient,
    isSyncingRemoteSettings: MutableState<Boolean>,
) {
    val result = try {
        withContext(Dispatchers.IO) {
            runSyncRemoteSettings(syncRemoteSettings, preferences, client)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
    // The flag is cleared before showSnackbar, which suspends until the snackbar is dismissed, so
    // the UI leaves the syncing state right away.
    isSyncingRemoteSettings.value = false
    snackbarHostState.showSnackbar(if (result.isSuccess) "云端配置已同步" else "同步失败，请重试")
}
