/*
 * Renders the diagnosis capture screen, which shows either the live camera, a photo preview or a
 * permission panel for the current step, together with a step rail, guidance and the gallery,
 * shutter and lens-switch controls. DiagnosisCameraScreen collects the permission status and the
 * camera binding state, derives four lock flags, and hands them to DiagnosisCameraBoxContent. That
 * function uses a two-pane layout when the window is wider than tall; otherwise it places
 * everything at offsets scaled from a 750 x 1624 design canvas. User intent leaves the screen as
 * DiagnosisAction values or through the onCapture, onSwitchLens and onSelectPhoto callbacks. The
 * pending-capture flag is owned by the screen, set on a shutter tap and cleared when the session
 * stops capturing or onCapture returns false. Camera binding follows the lifetime of the
 * PreviewView inside CameraViewport, and the permission status is refreshed on every ON_RESUME.
 */
package cn.cydania.medical.ui.diagnosis

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.cydania.medical.R
import cn.cydania.medical.ui.MedicalTopAppBar
import cn.cydania.medical.ui.medicalScreenInsets
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.platform.LocalDensity
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** 参考 SVG 画布尺寸。 */
private const val SVG_WIDTH = 750f
/**
 * The portrait scale is maxWidth / SVG_WIDTH; when SVG_HEIGHT at that scale exceeds the window
 * height, the portrait layout switches to its compressed geometry.
 */
private const val SVG_HEIGHT = 1624f

/** 采集界面配色。 */
private val CaptureGold = Color(0xFFA16A2B)
private val CaptureInk = Color(0xFF1A2625)
/**
 * The canvas background is a vertical gradient from CaptureBackgroundTop to
 * CaptureBackgroundBottom. The bottom colour also fills the window around the canvas and forms the
 * gap ring inside the shutter.
 */
private val CaptureBackgroundTop = Color(0xFFE8B473)
private val CaptureBackgroundBottom = Color(0xFFFFE6C9)

/** 诊断拍照界面：拍摄、相册选图、相机权限、返回拦截与生命周期刷新。 */
@Composable
internal fun DiagnosisCameraScreen(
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
    val selectPhotoLauncher = rememberLauncherForActivityResult(PicturesImageContract()) { uri: Uri? ->
        if (uri != null && pictureActionsEnabled) {
            onSelectPhoto(uri.toString())
        }
    }
    // Remembered on the launcher and the context so the lambda handed down stays stable. A missing
    // picker (ActivityNotFoundException) or a refused launch (SecurityException) shows a long
    // Toast instead of crashing the screen.
    val selectPhoto = remember(selectPhotoLauncher, context) {
        {
            try {
                selectPhotoLauncher.launch(arrayOf("image/*"))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "无法打开系统文件选择器", Toast.LENGTH_LONG).show()
            } catch (_: SecurityException) {
                Toast.makeText(context, "系统不允许打开文件选择器", Toast.LENGTH_LONG).show()
            }
        }
    }
    // A caller-supplied controller is used as is; otherwise a default one is built for this
    // composition's Activity.
    val resolvedPermissionController = permissionController ?: rememberCameraPermissionController()
    val permissionStatus by resolvedPermissionController.status.collectAsState()
    val bindingState by controller.bindingState.collectAsState()
    // Keyed on outputDirectory, so a new output directory starts with the flag cleared. The flag
    // is set by triggerCapture and blocks further shutter taps until it is released.
    var captureTriggerPending by remember(state.outputDirectory) { mutableStateOf(false) }

    // Re-runs on every new state value. Once the session reports isCapturing false, the pending
    // flag is dropped. For example, after a tap sets pending, the view model reports capturing and
    // then finishes; on that finishing state, the shutter becomes usable again.
    LaunchedEffect(state) {
        if (!state.isCapturing) {
            captureTriggerPending = false
        }
    }

    // Computed from the session state and the pending trigger. It drives the swallowed system
    // back, the header back button and, through reviewLocked, every lock below.
    val captureBackNavigationLocked = captureBackNavigationLocked(
        state,
        captureTriggerPending,
    )
    // 采集锁定或等待确认时，界面进入复核状态。
    val reviewLocked =
        captureBackNavigationLocked ||
            state.awaitingConfirmation
    // Adds the photo preview to the review lock. The gallery button uses this flag, so it stays
    // usable while the camera is still binding.
    val captureControlsLocked =
        reviewLocked ||
            state.isPhotoPreview
    // True only when the permission is GRANTED and binding has reached Ready; Initializing, Error
    // and NoHardware all leave it false.
    val bindingReady =
        permissionStatus == DiagnosisCameraPermissionStatus.GRANTED &&
            bindingState == DiagnosisCameraBindingState.Ready
    // The shutter and lens switch use this flag. For example, with the permission granted but
    // binding still Initializing, the shutter is disabled while the gallery button can still be
    // used.
    val cameraPreviewLocked =
        captureControlsLocked ||
            !bindingReady
    // While enabled, this handler consumes system back with an empty body, so back does nothing
    // during a capture. When disabled, back reaches the other registered handlers.
    BackHandler(enabled = captureBackNavigationLocked) {
        // 采集期间忽略系统返回。
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Refreshes on every ON_RESUME, so a permission granted in system settings shows up on return.
    // It also refreshes once at registration. The observer is removed when the lifecycle owner or
    // the controller changes, or when the screen leaves composition.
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

    // BoxWithConstraints exposes maxWidth and maxHeight to the content, which picks the layout and
    // scale from them. The solid background fills any area the centred design canvas does not
    // cover.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(CaptureBackgroundBottom)
            .medicalScreenInsets(),
    ) {
        // Passes its own constraints scope down. The setter lambda is the only path by which the
        // content changes the pending-capture flag.
        DiagnosisCameraBoxContent(this, state, reviewLocked, onAction, onPhotoSwipe, onBackClick, captureBackNavigationLocked, controller, permissionStatus, resolvedPermissionController, bindingState, gender, selectPhoto, captureTriggerPending, { captureTriggerPending = it }, onCapture, onSwitchLens, captureControlsLocked, cameraPreviewLocked, pictureActionsEnabled)
    }
}

/**
 * Default permission controller. It keeps a StateFlow of the status, a RequestPermission launcher,
 * and a saveable hasRequested flag. cameraPermissionStatus needs that flag to tell "never asked"
 * apart from "blocked".
 */
@Composable
private fun rememberCameraPermissionController(): DiagnosisCameraPermissionController {
    val context = LocalContext.current
    // Unwraps ContextWrapper layers to reach the hosting Activity. If none is found, the status
    // can never become PERMANENTLY_DENIED.
    val activity = context.findActivity()
    // rememberSaveable keeps the flag across configuration changes, so a recreated screen neither
    // re-prompts nor loses the blocked state.
    val hasRequested = rememberSaveable { mutableStateOf(false) }
    // Remembered per context and seeded with the status at first composition, so the first frame
    // already reflects a granted permission.
    val statusFlow =
            remember(context) {
                MutableStateFlow(cameraPermissionStatus(context, activity, hasRequested.value))
            }
    // The result marks the permission as requested. A grant goes straight to GRANTED; a denial is
    // re-evaluated, giving DENIED if a rationale can still be shown and PERMANENTLY_DENIED if not.
    val launcher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                hasRequested.value = true
                statusFlow.value =
                        if (granted) {
                            DiagnosisCameraPermissionStatus.GRANTED
                        } else {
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
                    /**
                     * Exposes the same flow instance that refresh and the launcher callback write,
                     * so collectors see every update.
                     */
                    override val status: StateFlow<DiagnosisCameraPermissionStatus> = statusFlow

                    /**
                     * Recomputes from the system state. DiagnosisCameraScreen calls this on each
                     * resume.
                     */
                    override fun refresh() {
                        statusFlow.value =
                                cameraPermissionStatus(context, activity, hasRequested.value)
                    }

                    /**
                     * The flag is set before launching, so a refresh that runs while the dialog is
                     * open already treats the permission as asked.
                     */
                    override fun request() {
                        hasRequested.value = true
                        launcher.launch(Manifest.permission.CAMERA)
                    }

                    /**
                     * Opens this package's details page in system settings. FLAG_ACTIVITY_NEW_TASK
                     * lets the launch work from a non-Activity context. The resume on return
                     * triggers a refresh.
                     */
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

    // Runs once per controller instance: it refreshes, then prompts automatically only when the
    // status is DENIED and no request has been made yet. Because hasRequested is saveable, a
    // recreated screen does not prompt again.
    LaunchedEffect(controller) {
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
 * Recurses through baseContext until it finds an Activity. It returns null when the chain ends in
 * a context that is neither an Activity nor a wrapper.
 */
private fun Context.findActivity(): Activity? =
        when (this) {
            is Activity -> this
            is ContextWrapper -> baseContext.findActivity()
            else -> null
        }

/**
 * Decision table: a granted permission is GRANTED. Otherwise the result is PERMANENTLY_DENIED only
 * if a request was made, no rationale can be shown and an Activity exists; every other case is
 * DENIED. shouldShowRequestPermissionRationale is false both before any request and after the user
 * blocks further prompts, so hasRequested separates the two. With no Activity, the result stays
 * DENIED.
 */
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

    return if (hasRequested && !canShowSystemDialog && activity != null) {
        DiagnosisCameraPermissionStatus.PERMANENTLY_DENIED
    } else {
        DiagnosisCameraPermissionStatus.DENIED
    }
}


// Camera viewport: a preview view bound to the controller, the step overlay image and the
// binding panel shown until the camera is ready.
@Composable
private fun CameraViewport(step: DiagnosisStep, controller: DiagnosisCameraController, cornerRadius: Dp, bindingState: DiagnosisCameraBindingState, onRetryBinding: () -> Unit, modifier: Modifier) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Held in state so that when the AndroidView factory assigns the view, recomposition restarts
    // the binding effect with a non-null key.
    var previewView by remember {
        mutableStateOf<PreviewView?>(null)
    }

    // Binds the camera once the preview view exists and releases it when the keys change or leave.
    DisposableEffect(controller, lifecycleOwner, previewView) {
        // On the first run the view is still null, so nothing is bound. unbind in onDispose is
        // still called whenever the keys change or the viewport leaves composition.
        val view = previewView
        if (view != null) {
            controller.bind(view, lifecycleOwner)
        }
        onDispose {
            controller.unbind()
        }
    }

    // The outer box clips to the rounded corners and shows the ink colour until preview frames
    // arrive.
    Box(modifier=modifier.clip(RoundedCornerShape(cornerRadius)).background(CaptureInk).testTag("diagnosis_camera_viewport"), contentAlignment=Alignment.Center) {
        Box(modifier=Modifier.fillMaxSize().testTag("diagnosis_camera_source_frame"), contentAlignment=Alignment.TopStart) {
            AndroidView(factory={
                context -> PreviewView(context).apply{
                    // FILL_CENTER scales the feed to cover the whole viewport, cropping any
                    // overflow. COMPATIBLE mode renders through a TextureView, which follows the
                    // parent's rounded clip.
                    scaleType=PreviewView.ScaleType.FILL_CENTER
                    implementationMode=PreviewView.ImplementationMode.COMPATIBLE
                    previewView=this
                }
            }, modifier=Modifier.fillMaxSize().testTag("diagnosis_camera_preview"))
            // The step's overlay drawable is stretched over the full preview with FillBounds, so
            // it lines up with the viewport edges rather than the camera frame. Its test tag uses
            // the lowercased step name.
            Image(painter=painterResource(id=step.overlayDrawable), contentDescription=null, modifier=Modifier.fillMaxSize().testTag("diagnosis_overlay_${step.key}"), contentScale=ContentScale.FillBounds)
            // Covers the preview for every binding state except Ready.
            if (bindingState != DiagnosisCameraBindingState.Ready) {
                CameraBindingPanel(bindingState, onRetryBinding, Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
private fun CameraBindingPanel(
    state: DiagnosisCameraBindingState,
    onRetry: () -> Unit,
    modifier: Modifier
) {
    // The when covers all four binding states. Ready returns before anything is drawn, so the
    // panel is empty for that state.
    val title = when (state) {
        DiagnosisCameraBindingState.Initializing -> "正在初始化相机"
        DiagnosisCameraBindingState.Ready -> return
        is DiagnosisCameraBindingState.Error -> "相机初始化失败"
        DiagnosisCameraBindingState.NoHardware -> "未检测到可用相机"
    }

    Column(
        modifier = modifier
            .testTag("diagnosis_camera_binding_panel")
            .background(CaptureInk.copy(alpha = .90f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Initializing shows only the title. Error and NoHardware add a detail line and a retry
        // button. Their offsets move the drawn position without changing the measured column
        // layout.
        if (state is DiagnosisCameraBindingState.Error || state == DiagnosisCameraBindingState.NoHardware) {
            Text(
                text = if (state is DiagnosisCameraBindingState.Error) "无法启动取景器，请重试" else "请检查设备相机后重试",
                color = Color.White.copy(alpha = .72f),
                fontSize = 14.sp,
                modifier = Modifier.offset(y = 12.dp)
            )
            Box(
                modifier = Modifier
                    .offset(y = 30.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFFD79644))
                    .clickable(
                        role = Role.Button,
                        onClick = onRetry
                    )
                    .size(width = 136.dp, height = 48.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("重试相机", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
@Composable
private fun DiagnosisPagerGesture(
    state: DiagnosisSessionState,
    widthPx: Float,
    interactionLocked: Boolean,
    onAction: (DiagnosisAction) -> Unit,
    modifier: Modifier,
    onPhotoSwipe: () -> Unit
) {
    // pointerInput below only restarts on its keys, so its gesture coroutine reads onPhotoSwipe
    // through this holder to always call the latest callback.
    val currentPhotoSwipe = rememberUpdatedState(onPhotoSwipe)

    Box(
        modifier = modifier.semantics {
            // Accessibility paging goes through pagerSelect, which applies the lock and the
            // 0..maxReachableIndex range before dispatching anything.
            customActions = listOf(
                CustomAccessibilityAction(
                    label = "上一步",
                    action = { pagerSelect(interactionLocked, state, onAction, state.currentStep - 1) }
                ),
                CustomAccessibilityAction(
                    label = "下一步",
                    action = { pagerSelect(interactionLocked, state, onAction, state.currentStep + 1) }
                )
            )
        }.pointerInput(state.currentStep, state.maxReachableIndex, interactionLocked, widthPx) {
            awaitEachGesture {
                // Only the first finger is followed. The loop ends when that pointer disappears
                // from an event or when no pointer is still pressed, and totalDelta keeps the last
                // horizontal distance from the down position.
                val down = awaitFirstDown()
                // The photo region is the left 72% of the layer. For example, at widthPx 1080 a
                // gesture counts as on the photo if it starts at x ≤ 777.6 px.
                val gestureStartedOnPhoto = down.position.x <= widthPx * .72f
                // A swipe must travel 18% of the width: 194.4 px at widthPx 1080.
                val threshold = widthPx * .18f
                var totalDelta = 0f

                while (true) {
                    val currentEvent = awaitPointerEvent()
                    val currentPosition = currentEvent.changes.firstOrNull { it.id == down.id }?.position ?: break
                    totalDelta = currentPosition.x - down.position.x
                    if (currentEvent.changes.none { it.pressed }) break
                }

                // The lock is checked only after the finger lifts, so a locked gesture is still
                // tracked to its end but triggers nothing.
                if (interactionLocked) return@awaitEachGesture

                // Cases: a left swipe that starts on the photo only calls onPhotoSwipe. A left
                // swipe that starts to the right of that region selects the next step and then
                // calls onPhotoSwipe. A right swipe selects the previous step. Shorter moves do
                // nothing. Here the index is sent as currentStep ± 1 without a range check.
                when {
                    gestureStartedOnPhoto && totalDelta <= -threshold -> currentPhotoSwipe.value.invoke()
                    totalDelta <= -threshold -> {
                        onAction(DiagnosisAction.SelectStep(state.currentStep + 1))
                        currentPhotoSwipe.value.invoke()
                    }
                    totalDelta >= threshold -> onAction(DiagnosisAction.SelectStep(state.currentStep - 1))
                }
            }
        }
    )
}

/**
 * Rejects the request when interaction is locked, the index equals the current step, or the index
 * lies outside 0..maxReachableIndex. Otherwise it dispatches SelectStep and returns true, which
 * the accessibility action reports as handled. For example, with currentStep 2 and
 * maxReachableIndex 3, index 3 is dispatched, while index 4 and index -1 return false.
 */
internal fun pagerSelect(
    interactionLocked: Boolean,
    state: DiagnosisSessionState,
    onAction: (DiagnosisAction) -> Unit,
    index: Int
): Boolean {
    if (interactionLocked || index == state.currentStep || index !in 0..state.maxReachableIndex) return false
    onAction(DiagnosisAction.SelectStep(index))
    return true
}


// Capture controls: the gallery button, the shutter with its press animation, and the lens
// switch, each placed at an absolute offset scaled from design coordinates.
@Composable
private fun CaptureControls(
    controller: DiagnosisCameraController,
    onSelectPhoto: () -> Unit,
    onCapture: () -> Unit,
    onSwitchLens: () -> Unit,
    captureInteractionLocked: Boolean,
    cameraControlsLocked: Boolean,
    scale: Float,
    toDp: (Float) -> Dp,
    verticalOffset: Dp,
    pictureActionsEnabled: Boolean,
) {
    val canSwitchLens by controller.canSwitchLens.collectAsState()
    val lensFacing by controller.lensFacing.collectAsState()
    // The hit box follows the design size but never drops below 48dp. For example, at scale 0.52,
    // 64 × 0.52 = 33.28, so the box is 48dp.
    val controlSize = (64f * scale).coerceAtLeast(48f)

    if (pictureActionsEnabled) {
        // Centred on design point (107, 1447). The size is subtracted before the conversion to dp,
        // and verticalOffset moves the whole control row together.
        Box(
            modifier = Modifier
                .offset(
                    x = (107f * scale - controlSize / 2).dp,
                    y = (1447f * scale - controlSize / 2).dp + verticalOffset
                )
                .size(controlSize.dp)
                .semantics {
                    contentDescription = "选择图片"
                    // The node is marked disabled for accessibility and the clickable is disabled,
                    // so the two always agree.
                    if (captureInteractionLocked) disabled()
                }
                .clickable(
                    enabled = !captureInteractionLocked,
                    role = Role.Button,
                    onClick = onSelectPhoto
                ),
            contentAlignment = Alignment.Center
        ) {
            GalleryVector(
                enabled = !captureInteractionLocked,
                modifier = Modifier
                    .size(toDp(60f))
                    .testTag("diagnosis_gallery_visual")
            )
        }
    }

    // The drawn shutter is 120 design units. The hit box shutterSize is the larger of this and
    // 48dp, and the canvas is centred inside it.
    val shutterVisualSize = toDp(120f)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Press feedback is ignored while the camera controls are locked, so a locked shutter never
    // shrinks or darkens.
    val effectivePressed = pressed && !cameraControlsLocked
    // The shutter shrinks to 92% over 120 ms while pressed and springs back on release.
    val shutterScale by animateFloatAsState(
        targetValue = if (effectivePressed) 0.92f else 1f,
        animationSpec = tween(120),
        label = "shutterPressScale"
    )
    val outerColors = if (effectivePressed) {
        listOf(Color(0xFFB7782F), Color(0xFF9C692B))
    } else {
        listOf(Color(0xFFD79644), Color(0xFFBD843D))
    }
    val shutterSize = maxOf(shutterVisualSize, 48.dp)
    // Centred on design point (375.5, 1445). The clip to CircleShape comes before clickable, and
    // indication is null because the scale and colour change serve as the press feedback.
    Box(
        modifier = Modifier
            .offset(
                x = toDp(375.5f) - shutterSize / 2,
                y = toDp(1445f) - shutterSize / 2 + verticalOffset
            )
            .size(shutterSize)
            .testTag("diagnosis_shutter")
            .semantics {
                contentDescription = "拍照"
                if (cameraControlsLocked) disabled()
            }
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = !cameraControlsLocked,
                role = Role.Button,
                onClick = onCapture
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(
            modifier = Modifier
                .size(shutterVisualSize)
                .scale(shutterScale)
                .testTag("diagnosis_shutter_visual")
        ) {
            // The locked alpha fades only the two gradient rings; the background-coloured gap ring
            // is always drawn opaque.
            val alpha = if (cameraControlsLocked) 0.45f else 1f
            drawCircle(
                brush = Brush.verticalGradient(outerColors),
                alpha = alpha
            )
            // Three concentric discs form the rings: a gradient disc at the default radius (half
            // the minimum dimension), a background disc at 0.433 and a gradient disc at 0.387. On
            // a 120-unit canvas the radii are 60, 51.96 and 46.44 units.
            drawCircle(CaptureBackgroundBottom, radius = size.minDimension * 0.433f)
            drawCircle(
                brush = Brush.verticalGradient(outerColors),
                radius = size.minDimension * 0.387f,
                alpha = alpha
            )
        }
    }
    // The label sits at design point (347, 1530) and shares verticalOffset with the shutter. Its
    // font never drops below 14sp.
    Text(
        text = "拍照",
        color = CaptureGold,
        fontSize = (28f * scale).coerceAtLeast(14f).sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.offset(
            x = toDp(347f),
            y = toDp(1530f) + verticalOffset
        )
    )

    // Shown only when picture actions are enabled and the controller reports a second lens. Its
    // hit box is 68 design units with the same 48dp floor.
    if (pictureActionsEnabled && canSwitchLens) {
        val switchSize = (68f * scale).coerceAtLeast(48f)
        Box(
            modifier = Modifier
                .offset(
                    x = (641f * scale - switchSize / 2).dp,
                    y = (1447f * scale - switchSize / 2).dp + verticalOffset
                )
                .size(switchSize.dp)
                .semantics {
                    // The description names the lens the tap will switch to, not the one currently
                    // in use.
                    contentDescription =
                        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                            "切换到前置摄像头"
                        } else {
                            "切换到后置摄像头"
                        }
                    if (cameraControlsLocked) disabled()
                }
                .clickable(
                    enabled = !cameraControlsLocked,
                    role = Role.Button,
                    onClick = onSwitchLens
                ),
            contentAlignment = Alignment.Center
        ) {
            SwitchCameraVector(
                enabled = !cameraControlsLocked,
                modifier = Modifier
                    .size(toDp(64f), toDp(60f))
                    .testTag("diagnosis_switch_visual")
            )
        }
    }
}


@Composable
private fun GalleryVector(enabled: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        // The icon is laid out on a 60-unit grid scaled to the canvas width.
        val unit = size.width / 60f
        // When disabled, the icon keeps its shape and drops to 42% alpha.
        val color = CaptureGold.copy(alpha = if (enabled) 1f else 0.42f)
        val strokeWidth = 4.5f * unit
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Open top edge with rounded shoulders, drawn behind the rectangle's top edge at y 14.5.
        val frameTop = Path().apply {
            moveTo(7.5f * unit, 14.5f * unit)
            lineTo(7.5f * unit, 6.35f * unit)
            quadraticTo(7.5f * unit, 2.5f * unit, 11.1f * unit, 2.5f * unit)
            lineTo(48.9f * unit, 2.5f * unit)
            quadraticTo(52.5f * unit, 2.5f * unit, 52.5f * unit, 6.35f * unit)
            lineTo(52.5f * unit, 14.5f * unit)
        }
        drawPath(frameTop, color, style = stroke)
        // The frame covers x 1.5–58.5 and y 14.5–53.5 units. Its stroke has default caps and
        // joins, unlike the paths.
        drawRect(
            color,
            topLeft = Offset(1.5f * unit, 14.5f * unit),
            size = Size(57f * unit, 39f * unit),
            style = Stroke(width = strokeWidth),
        )
        // A filled dot whose radius equals the stroke width, 4.5 units.
        drawCircle(color, radius = strokeWidth, center = Offset(13.5f * unit, 26.5f * unit))
        // A polyline that starts and ends near the frame's bottom corners, forming two peaks.
        val mountains = Path().apply {
            moveTo(2.35f * unit, 52.58f * unit)
            lineTo(16.5f * unit, 37f * unit)
            lineTo(24f * unit, 43f * unit)
            lineTo(33f * unit, 32.5f * unit)
            lineTo(57.6f * unit, 52.58f * unit)
        }
        drawPath(mountains, color, style = stroke)
    }
}

@Composable
private fun SwitchCameraVector(enabled: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        // The icon is laid out on a 64-unit grid scaled to the canvas width.
        val unit = size.width / 64f
        // Uses the same disabled alpha as the gallery icon.
        val color = CaptureGold.copy(alpha = if (enabled) 1f else 0.42f)
        val strokeWidth = 4.5f * unit
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // A trapezoid that rises from the body's top edge, which sits at y 11.
        val bodyTop = Path().apply {
            moveTo(18.5f * unit, 11f * unit)
            lineTo(23f * unit, 2f * unit)
            lineTo(41f * unit, 2f * unit)
            lineTo(45.5f * unit, 11f * unit)
        }
        drawPath(bodyTop, color, style = stroke)
        // The body covers x 2–62 and y 11–56 units, with a corner radius equal to the stroke
        // width.
        drawRoundRect(
            color,
            topLeft = Offset(2f * unit, 11f * unit),
            size = Size(60f * unit, 45f * unit),
            cornerRadius = CornerRadius(strokeWidth, strokeWidth),
            style = stroke,
        )
        // Two curved arrows forming the rotation symbol.
        val arrows = Path().apply {
            // Each arrow is a 12-unit vertical tick joined to a pair of cubic arcs that curve
            // through the centre point x 32.
            moveTo(44f * unit, 21.5f * unit)
            lineTo(44f * unit, 33.5f * unit)
            moveTo(20f * unit, 33.5f * unit)
            lineTo(20f * unit, 45.5f * unit)
            moveTo(20f * unit, 33.5f * unit)
            cubicTo(20f * unit, 40.13f * unit, 25.37f * unit, 45.5f * unit, 32f * unit, 45.5f * unit)
            cubicTo(33.59f * unit, 45.5f * unit, 35.11f * unit, 45.19f * unit, 36.5f * unit, 44.63f * unit)
            moveTo(44f * unit, 33.5f * unit)
            cubicTo(44f * unit, 26.87f * unit, 38.63f * unit, 21.5f * unit, 32f * unit, 21.5f * unit)
            cubicTo(30.41f * unit, 21.5f * unit, 28.89f * unit, 21.81f * unit, 27.5f * unit, 22.37f * unit)
        }
        drawPath(arrows, color, style = stroke)
    }
}

@Composable
private fun DiagnosisHeader(
    scale: Float,
    s: (Float) -> Dp,
    enabled: Boolean,
    onBackClick: () -> Unit,
) {
    val backModifier = Modifier.testTag("diagnosis_header_back")
    // Uses a fixed title. The back button follows the enabled flag and carries its own test tag.
    MedicalTopAppBar(
        title = "全息诊断",
        onBackClick = onBackClick,
        backEnabled = enabled,
        backModifier = backModifier,
    )
}

private fun captureControlsDescription(
    disabled: Boolean,
    currentCameraIndex: State<Int>,
    property: SemanticsPropertyReceiver,
) {
    property.contentDescription = if (currentCameraIndex.value == 1) "切换至前置摄像头" else "切换至后置摄像头"
    if (disabled) {
        property.disabled()
    }
}


@Composable
private fun PermissionPanel(
    status: DiagnosisCameraPermissionStatus,
    scale: Float,
    onRecoverPermission: () -> Unit,
    modifier: Modifier,
) {
    // One radius, 24 design units, is used for both the panel corners and the button corners.
    // Portrait passes designScale, and the landscape stage passes a fixed 0.65.
    val radius = 24f * scale
    Column(
        modifier = modifier
            .testTag("diagnosis_permission_panel")
            .clip(RoundedCornerShape(radius.dp))
            .background(CaptureInk.copy(alpha = .82f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "需要相机权限才能拍摄诊断照片",
            color = Color.White,
            fontSize = (28f * scale).coerceAtLeast(16f).sp,
        )
        Text(
            text = "授权后可在取景框中完成八个拍摄步骤",
            color = Color.White.copy(alpha = .7f),
            fontSize = (21f * scale).coerceAtLeast(13f).sp,
            modifier = Modifier.offset(y = (18f * scale).dp),
        )
        // Shifted down 48 design units below the centred text, without affecting the column's
        // centring.
        Box(
            modifier = Modifier
                .offset(y = (48f * scale).dp)
                .clip(RoundedCornerShape(radius.dp))
                .background(Color(0xFFD79644))
                .clickable(role = Role.Button, onClick = onRecoverPermission)
                .size(
                    width = (190f * scale).coerceAtLeast(96f).dp,
                    height = (64f * scale).coerceAtLeast(48f).dp,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Permanently denied permissions can only be granted from the system settings.
            Text(
                text = if (status == DiagnosisCameraPermissionStatus.PERMANENTLY_DENIED) "前往设置" else "重新授权",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Locale.ROOT keeps the lowercasing the same on every device locale, so the tags built from it
 * stay stable.
 */
private val DiagnosisStep.key: String get() = name.lowercase(Locale.ROOT)

/*
 * Capture screen. Portrait geometry is derived from a 750 x 1624 design canvas; windows wider
 * than they are tall switch to a two-pane layout with the step rail under the camera stage.
 */

@Composable
private fun DiagnosisCameraBoxContent(
    scope: BoxWithConstraintsScope,
    state: DiagnosisSessionState,
    interactionLocked: Boolean,
    onAction: (DiagnosisAction) -> Unit,
    onPhotoSwipe: () -> Unit,
    onBack: () -> Unit,
    navigationLocked: Boolean,
    controller: DiagnosisCameraController,
    permissionStatus: DiagnosisCameraPermissionStatus,
    permissionController: DiagnosisCameraPermissionController,
    bindingState: DiagnosisCameraBindingState,
    gender: DiagnosisGender?,
    onPickPhoto: () -> Unit,
    captureTriggerPending: Boolean,
    onCaptureTriggerPendingChange: (Boolean) -> Unit,
    onCapture: () -> Boolean,
    onSwitchLens: () -> Unit,
    captureControlsLocked: Boolean,
    cameraPreviewLocked: Boolean,
    pictureActionsEnabled: Boolean,
) {
    // The trigger stays pending from the tap until the capture state lands, and is released at once
    // when the view model refuses to start.
    val triggerCapture = {
        if (!captureTriggerPending) {
            // The pending flag is raised before onCapture is called. Back navigation and the
            // shutter are therefore already locked while the capture starts.
            onCaptureTriggerPendingChange(true)
            if (!onCapture()) onCaptureTriggerPendingChange(false)
        }
    }
    with(scope) {
        // Landscape is chosen only when width strictly exceeds height; a square window uses the
        // portrait canvas.
        if (maxWidth > maxHeight) {
            // Indexes steps by currentStep, so currentStep must be a valid index into steps.
            val currentStep = state.steps[state.currentStep]
            // Scales the rail and header against a 1200-unit height, with a floor of 0.55. For
            // example, 800dp tall gives 0.667, while 500dp gives 0.417, which is raised to 0.55.
            val canvasScale = (maxHeight.value / 1200f).coerceAtLeast(0.55f)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(CaptureBackgroundTop, CaptureBackgroundBottom),
                        ),
                    )
                    .testTag("diagnosis_landscape_canvas"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The same header as the portrait canvas; its back action is off while navigation is
                // locked.
                DiagnosisHeader(canvasScale, { value -> (value * canvasScale).dp }, !navigationLocked, onBack)
                // Two equal-weight columns: the stage with its rail on the left, the guidance pane
                // on the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The stage receives its own constraints scope, and DiagnosisCaptureStage
                        // uses its maxWidth as the pager's swipe width.
                        BoxWithConstraints(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        ) {
                            DiagnosisCaptureStage(
                                state = state,
                                currentStep = currentStep,
                                controller = controller,
                                permissionStatus = permissionStatus,
                                permissionController = permissionController,
                                interactionLocked = interactionLocked,
                                onAction = onAction,
                                onPhotoSwipe = onPhotoSwipe,
                                bindingState = bindingState,
                                stageScope = this,
                            )
                        }
                        // The rail sits under the stage at a fixed 56dp height. Selection is
                        // disabled while interaction is locked.
                        DiagnosisStepRail(
                            state = state,
                            scale = canvasScale,
                            compactGeometry = true,
                            onSelectStep = { target -> onAction(DiagnosisAction.SelectStep(target)) },
                            enabled = !interactionLocked,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                        )
                    }
                    BoxWithConstraints(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    ) {
                        // The shutter goes through triggerCapture, so landscape shares the same
                        // pending-flag protection as portrait.
                        DiagnosisGuidancePane(
                            state = state,
                            onAction = onAction,
                            currentStep = currentStep,
                            gender = gender,
                            controller = controller,
                            onCapture = triggerCapture,
                            onSwitchLens = onSwitchLens,
                            onPickPhoto = onPickPhoto,
                            captureInteractionLocked = captureControlsLocked,
                            cameraControlsLocked = cameraPreviewLocked,
                            pictureActionsEnabled = pictureActionsEnabled,
                            guidanceScope = this,
                        )
                    }
                }
            }
            // Ends the landscape branch so the portrait geometry below never runs for a wide
            // window.
            return@with
        }
        // The design canvas always spans the full width. For example, 390dp wide gives designScale
        // 0.52.
        val designScale = maxWidth.value / SVG_WIDTH
        // Pixel width for the pager's swipe thresholds; it uses the whole window width, not just
        // the stage.
        val widthPx = constraints.maxWidth.toFloat()

        // Converts a length on the 750-wide design canvas into the current window's dp.
        fun scaled(value: Float): Dp = scaleSize(designScale, value)

        // Compressed when the scaled canvas height would not fit. At designScale 0.52, 1624 units
        // is 844.48dp, so a 780dp-tall window is compressed.
        val compressed = scaled(SVG_HEIGHT) > maxHeight
        val gap = scaled(10f)
        val canvasHeight = if (compressed) maxHeight else scaled(SVG_HEIGHT)
        // The header is at least 76dp. At designScale 0.52, 143 units is 74.36dp, so the header is
        // 76dp.
        val headerHeight = maxOf(
            76.dp,
            if (compressed) scaled(120f) else scaled(143f),
        )
        val stageTop = 56.dp
        // The stage always starts at 56dp. headerOverflow is how far the header reaches past that
        // point (20dp in the example), and the uncompressed positions subtract it.
        val headerOverflow = headerHeight - stageTop
        val stageHeight: Dp
        val railTop: Dp
        val guidanceTop: Dp
        val actionTop: Dp
        if (compressed) {
            // The design does not fit: shrink the stage so rail, guidance card and controls stay visible.
            val cardHeight = scaled(181f)
            val actionHeight = scaled(175f)
            // The stage takes whatever remains after the header, a 48dp rail, the card, the
            // controls and three gaps, and is never below 120dp. Example at 390 × 780dp: 780 − 76
            // − 48 − 94.12 − 91 − 15.6 = 455.28dp. The rail then sits at 516.48dp, the card at
            // 569.68dp and the controls at 669dp, ending at 760dp.
            stageHeight = maxOf(
                120.dp,
                maxHeight -
                    headerHeight -
                    48.dp -
                    cardHeight -
                    actionHeight -
                    3f * gap,
            )
            railTop = stageTop + stageHeight + gap
            guidanceTop = railTop + 48.dp + gap
            actionTop = guidanceTop + cardHeight + gap
        } else {
            // Design positions shifted up by headerOverflow. The rail is also lifted another 24dp.
            // For example, at designScale 0.52: stage 468dp, rail 529.56dp, card 585.02dp,
            // controls 700.2dp.
            stageHeight = scaled(900f)
            railTop = scaled(1103f) - 24.dp - headerOverflow
            guidanceTop = scaled(1163.5f) - headerOverflow
            actionTop = scaled(1385f) - headerOverflow
        }
        // Controls are laid out in design coordinates around row 1385, so this difference moves
        // them to the computed actionTop. Uncompressed it equals −headerOverflow; in the
        // compressed example it is 669 − 720.2 = −51.2dp.
        val actionOffset = actionTop - scaled(1385f)
        // The width is maxWidth. The height is the full design height, or the window height when
        // compressed, and the canvas is centred at the top.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .size(scaled(SVG_WIDTH), canvasHeight)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(CaptureBackgroundTop, CaptureBackgroundBottom),
                    ),
                )
                .testTag("diagnosis_design_canvas"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The texture starts 7.5 units above the guidance card and therefore moves with it in
            // both geometries.
            Image(
                painterResource(R.drawable.diagnosis_capture_texture),
                contentDescription = null,
                modifier = Modifier
                    .offset(y = guidanceTop - scaled(7.5f))
                    .size(scaled(750f), scaled(468f))
                    .testTag("diagnosis_background_texture"),
                contentScale = ContentScale.FillBounds,
            )
            // The decoration is anchored at the top right, starting 202 units from the left edge.
            Image(
                painterResource(R.drawable.diagnosis_capture_medicine),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = scaled(202f))
                    .size(scaled(548f), scaled(530f))
                    .testTag("diagnosis_background_medicine"),
                contentScale = ContentScale.FillBounds,
            )

            DiagnosisHeader(designScale, ::scaled, !navigationLocked, onBack)
            // Preview mode expects a URI stored for the current step; the !! throws if it is
            // missing. All three stage variants share the same offset, the same 700-unit width and
            // stageHeight.
            if (state.isPhotoPreview) {
                DiagnosisPhotoPreview(
                    state.photoUris[state.currentStep]!!,
                    Modifier
                        .offset(scaled(24f), stageTop)
                        .size(scaled(700f), stageHeight)
                        .clip(RoundedCornerShape(scaled(24f))),
                )
            } else if (permissionStatus == DiagnosisCameraPermissionStatus.GRANTED) {
                CameraViewport(
                    state.steps[state.currentStep],
                    controller,
                    scaled(24f),
                    bindingState,
                    controller::retryBinding,
                    Modifier
                        .offset(scaled(24f), stageTop)
                        .size(scaled(700f), stageHeight),
                )
            } else {
                // A tap opens settings when the permission is permanently denied and otherwise
                // requests it again.
                PermissionPanel(
                    permissionStatus,
                    designScale,
                    { diagnosisCameraPermissionAction(permissionController, permissionStatus) },
                    Modifier
                        .offset(scaled(24f), stageTop)
                        .size(scaled(700f), stageHeight),
                )
            }
            // Raised with zIndex 3 so it draws over the canvas siblings around it, such as the
            // texture and the card.
            DiagnosisStepRail(
                state = state,
                scale = designScale,
                compactGeometry = compressed,
                onSelectStep = { target -> onAction(DiagnosisAction.SelectStep(target)) },
                enabled = !interactionLocked,
                modifier = Modifier
                    .offset(y = railTop)
                    .fillMaxWidth()
                    .zIndex(3f),
            )
            // The card has a fixed 181-unit height in both geometries; only its top changes.
            DiagnosisGuidanceCard(
                step = state.steps[state.currentStep],
                scale = designScale,
                modifier = Modifier
                    .offset(scaled(24.5f), guidanceTop)
                    .size(scaled(699f), scaled(181f)),
                gender = gender,
            )
            if (state.isPhotoPreview) {
                DiagnosisPreviewActions(
                    state = state,
                    onAction = onAction,
                    modifier = Modifier
                        .offset(y = actionTop)
                        .fillMaxWidth(),
                )
            } else {
                // The controls place themselves at absolute design offsets inside this TopStart
                // box, and actionOffset moves them all together.
                CaptureControls(
                    controller,
                    onPickPhoto,
                    triggerCapture,
                    onSwitchLens,
                    captureControlsLocked,
                    cameraPreviewLocked,
                    designScale,
                    ::scaled,
                    actionOffset,
                    pictureActionsEnabled,
                )
            }
            // The error text sits 12 units above the canvas bottom with a font floor of 12sp.
            // Tapping it dispatches ClearCaptureError.
            state.captureError?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = -scaled(12f))
                        .clickable { onAction(DiagnosisAction.ClearCaptureError) },
                    color = Color(0xFF8D1D18),
                    fontSize = (22f * designScale).coerceAtLeast(12f).sp,
                )
            }
        }
        // Paging is only offered over a photo preview or a ready camera.
        if (state.isPhotoPreview ||
            (permissionStatus == DiagnosisCameraPermissionStatus.GRANTED &&
                bindingState == DiagnosisCameraBindingState.Ready)
        ) {
            // The layer spans the full window width at the stage's top and height. It is given
            // widthPx, so the thresholds are fractions of the window width.
            DiagnosisPagerGesture(
                state,
                widthPx,
                interactionLocked,
                onAction,
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = stageTop)
                    .fillMaxWidth()
                    .height(stageHeight)
                    .testTag("diagnosis_pager"),
                onPhotoSwipe,
            )
        }
    }
}

/** One design unit at [scale] in dp: the portrait canvas's size converter. */
internal fun scaleSize(scale: Float, baseSize: Float): Dp = (baseSize * scale).dp

/** The landscape control box's size converter. */
internal fun controlSize(controlScale: Float, baseSize: Float): Dp = Dp(baseSize * controlScale)

// Shows the photo preview, the live viewport or the permission panel for the current step, with
// the pager gesture layer on top once a preview or a ready viewport is visible.
@Composable
private fun DiagnosisCaptureStage(
    state: DiagnosisSessionState,
    currentStep: DiagnosisStep,
    controller: DiagnosisCameraController,
    permissionStatus: DiagnosisCameraPermissionStatus,
    permissionController: DiagnosisCameraPermissionController,
    interactionLocked: Boolean,
    onAction: (DiagnosisAction) -> Unit,
    onPhotoSwipe: () -> Unit,
    bindingState: DiagnosisCameraBindingState,
    stageScope: BoxWithConstraintsScope,
) = with(stageScope) {
    // Converts the stage width to pixels, so the pager's 18% threshold and 72% photo region are
    // measured against the stage, not the window.
    val pagerBoundaryPx = with(LocalDensity.current) { maxWidth.toPx() }
    if (state.isPhotoPreview) {
        DiagnosisPhotoPreview(
            uri = state.photoUris[state.currentStep]!!,
            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp))
        )
    } else if (permissionStatus == DiagnosisCameraPermissionStatus.GRANTED) {
        CameraViewport(currentStep, controller, 16.dp, bindingState, controller::retryBinding, Modifier.fillMaxSize())
    } else {
        // Landscape uses a fixed panel scale of 0.65 instead of a window-derived one.
        PermissionPanel(
            permissionStatus,
            0.65f,
            { diagnosisCameraPermissionAction(permissionController, permissionStatus) },
            Modifier.fillMaxSize(),
        )
    }

    val viewportReady =
        !state.isPhotoPreview &&
            permissionStatus == DiagnosisCameraPermissionStatus.GRANTED &&
            bindingState == DiagnosisCameraBindingState.Ready
    // Declared after the content so it overlays it. As in portrait, it is left out for the
    // permission and binding panels so their buttons keep receiving taps.
    if (state.isPhotoPreview || viewportReady) {
        DiagnosisPagerGesture(
            state,
            pagerBoundaryPx,
            interactionLocked,
            onAction,
            Modifier.fillMaxSize().testTag("diagnosis_pager"),
            onPhotoSwipe,
        )
    }
}

// The landscape side pane: the step's guide picture and text, then the preview actions or the
// capture controls, and the capture error that a tap clears.
@Composable
private fun DiagnosisGuidancePane(
    state: DiagnosisSessionState,
    onAction: (DiagnosisAction) -> Unit,
    currentStep: DiagnosisStep,
    gender: DiagnosisGender?,
    controller: DiagnosisCameraController,
    onCapture: () -> Unit,
    onSwitchLens: () -> Unit,
    onPickPhoto: () -> Unit,
    captureInteractionLocked: Boolean,
    cameraControlsLocked: Boolean,
    pictureActionsEnabled: Boolean,
    guidanceScope: BoxWithConstraintsScope,
) = with(guidanceScope) {
    // Scale of the 750 x 600 design canvas to the available space.
    val controlScale = minOf(maxWidth.value / 750f, maxHeight.value / 600f)

    // The local one-argument function shadows the top-level controlSize; its body calls the
    // two-argument top-level version, and the reference is handed to CaptureControls as its size
    // converter.
    fun controlSize(value: Float): Dp = controlSize(controlScale, value)

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().weight(1f).testTag("diagnosis_guidance_card"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "${currentStep.displayName}拍摄示意图",
                color = CaptureInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // The guide drawable depends on both the step and the gender, which may be null.
            Image(
                painterResource(diagnosisGuideDrawable(currentStep, gender)),
                "${currentStep.displayName}拍摄示意图",
                modifier = Modifier.fillMaxWidth(.75f).weight(1f).padding(Dp(16f))
                    .testTag("diagnosis_guidance_thumbnail"),
                contentScale = ContentScale.Fit,
            )
            Text(currentStep.guidance, color = CaptureGold, fontSize = 13.sp)
        }

        if (state.isPhotoPreview) {
            DiagnosisPreviewActions(state, onAction, Modifier.fillMaxWidth())
        } else {
            // The box is 750 units wide and at least 96dp tall, since 190 units may be smaller.
            // For example, at controlScale 0.5 the box is 375 × 96dp.
            Box(
                Modifier.align(Alignment.CenterHorizontally).size(
                    controlSize(750f),
                    maxOf(Dp(96f), controlSize(190f)),
                ).testTag("diagnosis_landscape_controls"),
            ) {
                // Offsetting by −1385 units moves the controls' design rows to near the top of
                // this box. The shutter centre lands 60 units down, 30dp at controlScale 0.5, and
                // the label lands 145 units down.
                CaptureControls(
                    controller,
                    onPickPhoto,
                    onCapture,
                    onSwitchLens,
                    captureInteractionLocked,
                    cameraControlsLocked,
                    controlScale,
                    ::controlSize,
                    -controlSize(1385f),
                    pictureActionsEnabled,
                )
            }
        }
        // Shown under the controls at a fixed 12sp; tapping it clears the error.
        state.captureError?.let { msg ->
            Text(
                msg,
                modifier = Modifier.clickable { onAction(DiagnosisAction.ClearCaptureError) },
                color = Color(0xFF8D1D18),
                fontSize = 12.sp,
            )
        }
    }
}

private fun diagnosisCameraPermissionAction(
    permission: DiagnosisCameraPermissionController,
    status: DiagnosisCameraPermissionStatus,
) {
    // PERMANENTLY_DENIED opens the app settings. Any other status issues a new runtime request,
    // whose result updates the status flow through the launcher callback.
    if (status == DiagnosisCameraPermissionStatus.PERMANENTLY_DENIED) {
        permission.openAppSettings()
    } else {
        permission.request()
    }
}
