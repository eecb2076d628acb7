package cn.cydania.medical.ui.diagnosis

import android.content.ActivityNotFoundException
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.cydania.medical.ui.medicalScreenInsets

/** 参考 SVG 画布尺寸。 */
private const val SVG_WIDTH = 750f
private const val SVG_HEIGHT = 1624f

/** 采集界面配色。 */
private val CaptureGold = Color(0xFFA16A2B)
private val CaptureInk = Color(0xFF1A2625)
private val CaptureBackgroundTop = Color(0xFFE8B473)
private val CaptureBackgroundBottom = Color(0xFFFFE6C9)

/** 诊断拍照界面：拍摄、相册选图、相机权限、返回拦截与生命周期刷新。 */
@Composable
fun DiagnosisCameraScreen(
    state: DiagnosisSessionState,
    controller: DiagnosisCameraController,
    onAction: (DiagnosisAction) -> Unit,
    onCapture: () -> Boolean,
    onSwitchLens: () -> Unit,
    onSelectPhoto: (String) -> Boolean = { false },
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = {},
    permissionController: DiagnosisCameraPermissionController? = null,
    gender: DiagnosisGender? = null,
    pictureActionsEnabled: Boolean = true,
    onPhotoSwipe: () -> Unit = {},
) {
    val context = LocalContext.current
    // A null uri means the picker was cancelled; a result arriving while picture actions are
    // disabled is dropped.
    val selectPhotoLauncher = rememberLauncherForActivityResult(PicturesImageContract()) { uri: Uri? ->
        if (uri != null && pictureActionsEnabled) {
            onSelectPhoto(uri.toString())
        }
    }
    val selectPhoto = remember(selectPhotoLauncher, context) {
        {
            // Launch throws when no picker activity exists or the system forbids it; a toast is
            // shown instead of crashing.
            try {
                selectPhotoLauncher.launch(arrayOf("image/*"))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "无法打开系统文件选择器", Toast.LENGTH_LONG).show()
            } catch (_: SecurityException) {
                Toast.makeText(context, "系统不允许打开文件选择器", Toast.LENGTH_LONG).show()
            }
        }
    }
    val resolvedPermissionController = permissionController ?: rememberCameraPermissionController()
    val permissionStatus by resolvedPermissionController.status.collectAsState()
    val bindingState by controller.bindingState.collectAsState()
    // Keyed on the output directory, so a new capture session starts with no pending trigger
    // instead of carrying over the previous one.
    var captureTriggerPending by remember(state.outputDirectory) { mutableStateOf(false) }

    // Re-runs on every new state; once capture is no longer running, a pending trigger is cleared
    // so the locks derived from it are released.
    LaunchedEffect(state) {
        if (!state.isCapturing) {
            captureTriggerPending = false
        }
    }

    val captureBackNavigationLocked = captureBackNavigationLocked(
        state,
        captureTriggerPending,
    )
    // 采集锁定或等待确认时，界面进入复核状态。
    val reviewLocked =
        captureBackNavigationLocked ||
            state.awaitingConfirmation
    val captureControlsLocked =
        reviewLocked ||
            state.isPhotoPreview
    // The preview is usable only with both the permission granted and the camera bound.
    val bindingReady =
        permissionStatus == DiagnosisCameraPermissionStatus.GRANTED &&
            bindingState == DiagnosisCameraBindingState.Ready
    val cameraPreviewLocked =
        captureControlsLocked ||
            !bindingReady
    // The empty body swallows system back only while capture is locked; otherwise back is handled
    // normally.
    BackHandler(enabled = captureBackNavigationLocked) {
        // 采集期间忽略系统返回。
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Refreshes once on entry and again on each resume, so a permission change made while the
    // screen was paused is picked up.
    DisposableEffect(lifecycleOwner, resolvedPermissionController) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resolvedPermissionController.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        resolvedPermissionController.refresh()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(CaptureBackgroundBottom)
            .medicalScreenInsets(),
    ) {
        DiagnosisCameraBoxContent(this, state, reviewLocked, onAction, onPhotoSwipe, onBackClick, captureBackNavigationLocked, controller, permissionStatus, resolvedPermissionController, bindingState, gender, selectPhoto, captureTriggerPending, { captureTriggerPending = it }, onCapture, onSwitchLens, captureControlsLocked, cameraPreviewLocked, pictureActionsEnabled)
    }
}
