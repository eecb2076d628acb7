package cn.cydania.medical.ui.diagnosis

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Composable
private fun rememberCameraPermissionController(): DiagnosisCameraPermissionController {
    val context = LocalContext.current
    val activity = context.findActivity()
    // Saved across recreation so the one automatic prompt does not fire again after rotation.
    val hasRequested = rememberSaveable { mutableStateOf(false) }
    val statusFlow =
            remember(context) {
                MutableStateFlow(cameraPermissionStatus(context, activity, hasRequested.value))
            }
    val launcher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                hasRequested.value = true
                statusFlow.value =
                        if (granted) {
                            DiagnosisCameraPermissionStatus.GRANTED
                        } else {
                            // On denial, rationale and the request flag decide between DENIED and
                            // PERMANENTLY_DENIED.
                            cameraPermissionStatus(context, activity, hasRequested = true)
                        }
            }
    val controller =
            remember(
                    context,
                    activity,
                    launcher,
            ) {
                object : DiagnosisCameraPermissionController {
                    override val status: StateFlow<DiagnosisCameraPermissionStatus> = statusFlow

                    override fun refresh() {
                        statusFlow.value =
                                cameraPermissionStatus(context, activity, hasRequested.value)
                    }

                    override fun request() {
                        hasRequested.value = true
                        launcher.launch(Manifest.permission.CAMERA)
                    }

                    override fun openAppSettings() {
                        context.startActivity(
                                Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:${context.packageName}"),
                                        )
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
            }

    // Runs again whenever the controller is rebuilt, i.e. when context, activity or launcher
    // change.
    LaunchedEffect(controller) {
        // Re-reads the permission first, since the saved flag or a grant made elsewhere can differ
        // from the remembered value.
        controller.refresh()
        val resolvedStatus = controller.status.value
        if (resolvedStatus == DiagnosisCameraPermissionStatus.DENIED && !hasRequested.value) {
            // Prompt once automatically while the permission has not been requested yet.
            controller.request()
        }
    }

    return controller
}


/**
 * Unwraps ContextWrapper layers until an Activity is found; returns null if the chain has none.
 */
private fun Context.findActivity(): Activity? =
        when (this) {
            is Activity -> this
            is ContextWrapper -> baseContext.findActivity()
            else -> null
        }

private fun cameraPermissionStatus(
        context: Context,
        activity: Activity?,
        hasRequested: Boolean,
): DiagnosisCameraPermissionStatus {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        return DiagnosisCameraPermissionStatus.GRANTED
    }

    val canShowSystemDialog =
            activity?.let {
                ActivityCompat.shouldShowRequestPermissionRationale(
                        it,
                        Manifest.permission.CAMERA,
                )
            } ?: false

    // Before any request the rationale check is also false, so hasRequested is what tells first
    // launch apart from a lasting denial. Without an Activity the result is always DENIED.
    return if (hasRequested && !canShowSystemDialog && activity != null) {
        DiagnosisCameraPermissionStatus.PERMANENTLY_DENIED
    } else {
        DiagnosisCameraPermissionStatus.DENIED
    }
}
