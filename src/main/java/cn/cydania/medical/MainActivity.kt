/*
 * Hosts a single-activity medical app that shows a device startup gate and then switches among
 * full-screen Compose destinations held in one saveable navigation value. MainActivity sets up the
 * window, plays a short tone on taps that count as clicks, and hands its view models and camera
 * controller to MedicalApp. MedicalApp reads device preferences and the diagnosis session state,
 * then renders the screen for the current destination. It also runs side effects that position the
 * camera, hide system bars, check for upgrades and poll an APK download through to installation.
 * The diagnosis flow runs TRIAGE → CAPTURE → REVIEW → REPORT, and backDestination walks that chain
 * in reverse.
 */
package cn.cydania.medical

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.cydania.medical.data.CacheDiagnosisPhotoStore
import cn.cydania.medical.data.DevicePreferences
import cn.cydania.medical.device.DeviceGateState
import cn.cydania.medical.device.DeviceStartupGate
import cn.cydania.medical.device.DeviceStatusViewModel
import cn.cydania.medical.device.trialRemainingDaysForHome
import cn.cydania.medical.ui.diagnosis.CameraXDiagnosisCameraController
import cn.cydania.medical.ui.diagnosis.DiagnosisAction
import cn.cydania.medical.ui.diagnosis.DiagnosisCameraController
import cn.cydania.medical.ui.diagnosis.DiagnosisCameraPermissionController
import cn.cydania.medical.ui.diagnosis.DiagnosisCameraScreen
import cn.cydania.medical.ui.diagnosis.DiagnosisDestination
import cn.cydania.medical.ui.diagnosis.DiagnosisGender
import cn.cydania.medical.ui.diagnosis.DiagnosisReportLoader
import cn.cydania.medical.ui.diagnosis.DiagnosisReportScreen
import cn.cydania.medical.ui.diagnosis.DiagnosisReviewScreen
import cn.cydania.medical.ui.diagnosis.DiagnosisReviewThumbnailLoader
import cn.cydania.medical.ui.diagnosis.DiagnosisSessionViewModel
import cn.cydania.medical.ui.diagnosis.DiagnosisStep
import cn.cydania.medical.ui.diagnosis.KtorDiagnosisReportLoader
import cn.cydania.medical.ui.diagnosis.PictureAvailabilityService
import cn.cydania.medical.ui.diagnosis.SpecialtyDiagnosisReport
import cn.cydania.medical.ui.diagnosis.diagnosisReportRequest
import cn.cydania.medical.ui.home.HomeArticle
import cn.cydania.medical.ui.home.HomeArticleWebScreen
import cn.cydania.medical.ui.home.HomeScreen
import cn.cydania.medical.ui.inquiry.InquiryRoute
import cn.cydania.medical.ui.inquiry.InquiryService
import cn.cydania.medical.ui.inquiry.InquiryViewModel
import cn.cydania.medical.ui.prescription.PrescriptionRoute
import cn.cydania.medical.ui.prescription.PrescriptionViewModel
import cn.cydania.medical.ui.reports.PersonalReportsScreen
import cn.cydania.medical.ui.settings.SettingsAuthDialog
import cn.cydania.medical.ui.settings.SettingsScreen
import cn.cydania.medical.ui.theme.MedicalTheme
import cn.cydania.medical.ui.triage.TriageDeskScreen
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The tone generator and gesture tracker are created lazily on first use. The two view models are
 * owned by the activity, so they survive configuration changes while the Compose tree is rebuilt.
 */
class MainActivity : ComponentActivity() {
    /**
     * Tones play on the music stream at volume 100, the top of ToneGenerator's 0–100 range;
     * playInteractionSound reuses this single instance, which onDestroy releases.
     */
    private val clickToneGenerator by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 100) }
    /**
     * The platform touch slop, in pixels, is the movement allowance the tracker is given for
     * deciding whether a touch still counts as a click.
     */
    private val clickGestureTracker by lazy {
        ClickSoundGestureTracker(ViewConfiguration.get(this).scaledTouchSlop.toFloat())
    }
    private val deviceStatusViewModel: DeviceStatusViewModel by viewModels()
    /**
     * The factory gives the session view model a cache-backed photo store, the system clock, the
     * cache directory and a picture validator, all tied to this activity's cache directory and
     * content resolver.
     */
    internal val diagnosisSessionViewModel: DiagnosisSessionViewModel by viewModels {
        DiagnosisSessionViewModel.Factory(
            photoRepository = CacheDiagnosisPhotoStore(
                cacheDirectory = cacheDir,
                resolver = contentResolver,
            ),
            clock = Clock.systemDefaultZone(),
            cacheDirectory = cacheDir,
            pictureValidator = PictureAvailabilityService(contentResolver),
        )
    }
    /**
     * Exposed to MedicalApp as the general DiagnosisCameraController type; the camera-selection
     * effect in MedicalApp casts back to the CameraX type to apply the preferred camera and zoom.
     */
    private val diagnosisCameraController: DiagnosisCameraController by lazy {
        CameraXDiagnosisCameraController(
            context = this,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so that it takes effect before any WebView is created,
        // letting a WebView draw its whole document rather than only the visible part.
        WebView.enableSlowWholeDocumentDraw()
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.attributes = window.attributes.apply {
            // Lets content extend into the display cutout area on every edge, which matches the
            // edge-to-edge setup below.
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        enableEdgeToEdge()
        setContent {
            MedicalTheme(dynamicColor = false) {
                // Gate state is collected here so the device's expiry and trial days can be passed
                // into MedicalApp, and the gate itself can offer retry and exit.
                val gateState by deviceStatusViewModel.state.collectAsState()
                DeviceStartupGate(
                    state = gateState,
                    onRetry = deviceStatusViewModel::check,
                    onExit = { finishAndRemoveTask() },
                ) {
                    MedicalApp(
                        diagnosisSessionViewModel = diagnosisSessionViewModel,
                        diagnosisCameraController = diagnosisCameraController,
                        deviceExpired = (gateState as? DeviceGateState.Checked)?.expired,
                        trialRemainingDays = trialRemainingDaysForHome(gateState),
                    )
                }
            }
        }
    }

    /**
     * Feeds every touch to the click tracker before normal dispatch, then plays the tone only when
     * the gesture ends as a click and some view consumed the event.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        var shouldPlayClick = false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> clickGestureTracker.onDown(event.x, event.y)
            MotionEvent.ACTION_MOVE -> clickGestureTracker.onMove(event.x, event.y)
            // Only ACTION_UP can set shouldPlayClick; DOWN and MOVE only update the tracker's
            // record of the gesture.
            MotionEvent.ACTION_UP -> shouldPlayClick = clickGestureTracker.onUp(event.x, event.y)
            // A second finger going down is treated like a cancel, so multi-touch gestures never
            // produce a click tone.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> clickGestureTracker.onCancel()
        }
        val handled = super.dispatchTouchEvent(event)
        // The tone is skipped when no view handled the event, even if the gesture was a click.
        if (handled && shouldPlayClick) {
            playInteractionSound()
        }
        return handled
    }

    fun playInteractionSound() {
        // Plays a 50 ms beep on the shared generator; MainActivity also exposes it publicly so
        // other code can trigger the same feedback.
        clickToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 50)
    }

    override fun onDestroy() {
        clickToneGenerator.release()
        super.onDestroy()
    }
}

/**
 * Saves the destination's enum name after mapping it through restorableDestination, so Settings is
 * stored as HOME. An unknown saved name makes valueOf throw, and runCatching turns that into HOME.
 */
private val MedicalDestinationSaver = Saver<MedicalDestination, String>(
    save = { destination -> restorableDestination(destination).name },
    restore = { saved -> runCatching { MedicalDestination.valueOf(saved) }.getOrDefault(MedicalDestination.HOME) },
)

/**
 * Maps each destination to the one shown on back. The diagnosis screens step back one stage at a
 * time (REPORT → REVIEW → CAPTURE → TRIAGE), and every other screen returns to HOME. HOME maps to
 * itself.
 */
fun backDestination(destination: MedicalDestination): MedicalDestination = when (destination) {
    MedicalDestination.HOME -> MedicalDestination.HOME
    MedicalDestination.TRIAGE -> MedicalDestination.HOME
    MedicalDestination.CAPTURE -> MedicalDestination.TRIAGE
    MedicalDestination.REVIEW -> MedicalDestination.CAPTURE
    MedicalDestination.REPORT -> MedicalDestination.REVIEW
    MedicalDestination.PERSONAL_REPORTS -> MedicalDestination.HOME
    MedicalDestination.SETTINGS -> MedicalDestination.HOME
    MedicalDestination.HOME_ARTICLE -> MedicalDestination.HOME
    MedicalDestination.INQUIRY -> MedicalDestination.HOME
    MedicalDestination.PRESCRIPTION -> MedicalDestination.HOME
}

/**
 * Settings is the only destination that is not restored across process death or recreation, so the
 * settings screen is reached only through the authentication dialog.
 */
fun restorableDestination(destination: MedicalDestination): MedicalDestination = when (destination) {
    MedicalDestination.SETTINGS -> MedicalDestination.HOME
    else -> destination
}

/**
 * Walks the ContextWrapper chain through baseContext until it finds an Activity; returns null if
 * the chain ends without one, and callers then skip any window work.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Injectable parameters (permission controller, thumbnail and report loaders, inquiry service,
 * authenticator) replace the defaults when non-null, so tests or previews can supply their own.
 * Navigation is a single destination value; each screen callback assigns it, and the when block
 * below renders the matching screen.
 */
@Composable
internal fun MedicalApp(
    diagnosisSessionViewModel: DiagnosisSessionViewModel,
    diagnosisCameraController: DiagnosisCameraController,
    diagnosisPermissionController: DiagnosisCameraPermissionController? = null,
    diagnosisReviewThumbnailLoader: DiagnosisReviewThumbnailLoader? = null,
    diagnosisReportLoader: DiagnosisReportLoader? = null,
    inquiryService: InquiryService? = null,
    deviceExpired: String? = null,
    trialRemainingDays: Long? = null,
    onPhotoSwipe: () -> Unit = {},
    settingsAuthenticator: (suspend (String, String) -> Result<Unit>)? = null,
) {
    val context = LocalContext.current
    val contentResolver = context.contentResolver
    // DevicePreferences is built once per context, and its flows drive what the app shows.
    val devicePreferences = remember(context) { DevicePreferences(context) }
    // Initial values apply until each preference flow first emits: no camera id, zoom 1x, the
    // report and prescription entries hidden, and picture actions enabled.
    val selectedCameraId by devicePreferences.camera.collectAsState(initial = null)
    val selectedCameraZoom by devicePreferences.cameraZoom.collectAsState(initial = 1f)
    val reportEnabled by devicePreferences.report.collectAsState(initial = false)
    val prescriptionEnabled by devicePreferences.prescription.collectAsState(initial = false)
    val pictureEnabled by devicePreferences.picture.collectAsState(initial = true)
    // Survives recreation through MedicalDestinationSaver, so the app reopens on the same screen
    // except Settings, which comes back as HOME.
    var destination by rememberSaveable(stateSaver = MedicalDestinationSaver) { mutableStateOf(MedicalDestination.HOME) }
    val activity = context.findActivity()
    val versionChecker = remember(context) { AppVersionChecker(context) }
    // Falls back to the Ktor loader only when no loader is injected; it is rebuilt when the
    // resolver or the injected loader changes.
    val effectiveReportLoader = remember(contentResolver, diagnosisReportLoader) {
        diagnosisReportLoader ?: KtorDiagnosisReportLoader(contentResolver)
    }
    var showSettingsAuthDialog by rememberSaveable { mutableStateOf(false) }
    var selectedArticle by rememberSaveable { mutableStateOf(HomeArticle.COMPANY) }
    var diagnosisGender by rememberSaveable { mutableStateOf<DiagnosisGender?>(null) }
    // handoffGender is set only for comprehensive diagnosis and diagnosisGender only for symptom
    // diagnosis; every triage start clears the one it does not use.
    var handoffGender by rememberSaveable { mutableStateOf<DiagnosisGender?>(null) }
    var specialtyReport by rememberSaveable { mutableStateOf<SpecialtyDiagnosisReport?>(null) }
    var lipGroup by rememberSaveable { mutableStateOf<String?>(null) }
    var voiceNote by rememberSaveable { mutableStateOf<String?>(null) }
    // The upgrade dialog and download tracking use plain remember, so this state is lost on
    // recreation, while the pending-permission flag below is saveable.
    var upgradeInfo by remember { mutableStateOf<AppVersionInfo?>(null) }
    var installDownloadId by remember { mutableStateOf<Long?>(null) }
    val sessionState by diagnosisSessionViewModel.state.collectAsState()
    // Using the injected inquiry service when present; otherwise the factory's no-argument
    // default.
    val inquiryViewModelFactory = remember(inquiryService) {
        if (inquiryService != null) InquiryViewModel.Factory(inquiryService) else InquiryViewModel.Factory()
    }
    // Fixed keys give each of these view models one instance in the current ViewModelStore, so the
    // Home, Personal Reports and Settings entry points all share the same inquiry and prescription
    // instances.
    val inquiryViewModel: InquiryViewModel = viewModel(
        key = "inquiry",
        factory = inquiryViewModelFactory,
    )
    val prescriptionViewModel: PrescriptionViewModel = viewModel(
        key = "prescription",
        factory = PrescriptionViewModel.Factory(),
    )

    // Restarts whenever the destination or the preferred camera or zoom changes, applying them
    // only on the capture screen and only for the CameraX controller; any other controller leaves
    // the effect immediately.
    LaunchedEffect(destination, selectedCameraId, selectedCameraZoom) {
        if (destination == MedicalDestination.CAPTURE) {
            val cameraController = diagnosisCameraController as? CameraXDiagnosisCameraController ?: return@LaunchedEffect
            cameraController.selectCamera(selectedCameraId)
            cameraController.setZoomRatio(selectedCameraZoom)
        }
    }
    // Incremented on each ON_RESUME so that the install-retry effect keyed on it runs again after
    // the user returns, for example from the system install-permission screen.
    var resumeCheckCount by remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeCheckCount += 1
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned result handles dispose for this observer when the lifecycle owner changes
        // or the composable leaves.
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }
    var installDownloadProgress by remember { mutableStateOf<ApkDownloadProgress?>(null) }
    var installLaunched by remember { mutableStateOf(false) }
    var pendingInstallPermission by rememberSaveable { mutableStateOf(false) }
    // Created once per composition of MedicalApp; with expectSuccess = false, Ktor does not throw
    // on non-2xx responses, so status codes must be checked by the caller.
    val client = remember {
        HttpClient(Android) {
            expectSuccess = false
            install(HttpTimeout) {
                // Timeouts in milliseconds: 15 s for the whole request, 10 s to connect and 15 s
                // between socket packets.
                requestTimeoutMillis = 15_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 15_000
            }
        }
    }
    // An injected authenticator takes precedence. The default one runs authenticateSettings off
    // the main thread and turns any failure into Result.failure for the dialog.
    val authenticateSettings: suspend (String, String) -> Result<Unit> = settingsAuthenticator
        ?: remember<suspend (String, String) -> Result<Unit>>(client) {
            { username, password ->
                try {
                    // The fully qualified name calls the top-level authenticateSettings function,
                    // not the local lambda of the same name declared above.
                    withContext(Dispatchers.IO) { cn.cydania.medical.authenticateSettings(client, username, password) }
                    Result.success(Unit)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    Result.failure(error)
                }
            }
        }

    // Reruns on each destination change to hide or show the system bars; when the bars are hidden,
    // a swipe brings them back only briefly.
    LaunchedEffect(activity, destination) {
        val window = activity?.window ?: return@LaunchedEffect
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (destination.usesImmersiveMode()) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // Both disposal results are defined elsewhere; they run when the activity or client key
    // changes, or when MedicalApp leaves the composition.
    DisposableEffect(activity) {
        ShowSystemBarsOnDispose(activity)
    }
    DisposableEffect(client) { CloseSettingsClientOnDispose(client) }
    // Also runs at first composition with a count of 0, and leaves at once while no download has
    // been started.
    LaunchedEffect(resumeCheckCount) {
        val currentDownload = installDownloadId ?: return@LaunchedEffect
        // The retry decision takes into account the pending-permission flag, whether the download
        // has finished, and whether the app may now request package installs.
        if (!shouldRetryInstallAfterResume(
                pendingPermission = pendingInstallPermission,
                downloadFinished = installDownloadProgress?.finished == true,
                canRequestInstalls = context.packageManager.canRequestPackageInstalls(),
            )
        ) return@LaunchedEffect
        // The flag is cleared before the attempt and set again only on PERMISSION_REQUIRED, so
        // each later resume retries until the installer starts or another outcome replaces the
        // message.
        pendingInstallPermission = false
        // Each install outcome only rewrites the progress message shown in the upgrade dialog; if
        // no progress exists yet, copy is skipped and the value stays null.
        installDownloadProgress = when (installDownloadedApk(context, currentDownload)) {
            ApkInstallLaunchResult.STARTED -> installDownloadProgress?.copy(message = "授权成功，正在打开安装器")
            ApkInstallLaunchResult.PERMISSION_REQUIRED -> {
                pendingInstallPermission = true
                installDownloadProgress?.copy(message = "请允许安装未知应用")
            }
            ApkInstallLaunchResult.FILE_UNAVAILABLE -> installDownloadProgress?.copy(message = "安装文件不可用，请重新下载")
            ApkInstallLaunchResult.FAILED -> installDownloadProgress?.copy(message = "无法启动安装器，请从下载通知中安装")
        }
    }
    // Polls the download every 300 ms until it reports finished; a new download id cancels this
    // loop and starts a new one for that id.
    LaunchedEffect(installDownloadId) {
        val downloadId = installDownloadId ?: return@LaunchedEffect
        while (true) {
            val progress = queryApkDownload(context, downloadId)
            installDownloadProgress = progress
            if (progress.finished) {
                // Auto-install is attempted only when the finished progress carries this exact
                // message text, and installLaunched makes sure it is attempted only once per
                // download.
                if (progress.message == "下载完成，请安装新版本" && !installLaunched) {
                    installLaunched = true
                    installDownloadProgress = when (installDownloadedApk(context, downloadId)) {
                        ApkInstallLaunchResult.STARTED -> progress.copy(message = "下载完成，正在打开安装器")
                        ApkInstallLaunchResult.PERMISSION_REQUIRED -> {
                            pendingInstallPermission = true
                            progress.copy(message = "请允许安装未知应用，授权后将自动继续安装")
                        }
                        ApkInstallLaunchResult.FILE_UNAVAILABLE -> progress.copy(message = "安装文件不可用，请重新下载")
                        ApkInstallLaunchResult.FAILED -> progress.copy(message = "无法启动安装器，请从下载通知中安装")
                    }
                }
                // The loop stops on any finished state, successful or not, and the last queried
                // progress stays on screen.
                break
            }
            delay(300)
        }
    }
    // Checks for a new version each time the app arrives on HOME; a null result, or a version code
    // the app does not need, leaves the dialog hidden.
    LaunchedEffect(destination) {
        if (destination != MedicalDestination.HOME) return@LaunchedEffect
        val info = versionChecker.check() ?: return@LaunchedEffect
        if (requiresUpgrade(info.versionCode, BuildConfig.VERSION_CODE)) upgradeInfo = info
    }
    // Keeps the app destination in step with the session view model, but only between CAPTURE and
    // REVIEW. For example, when the session switches to REVIEW after the last capture, the app
    // moves to REVIEW, while session changes seen from other screens are ignored.
    LaunchedEffect(sessionState.destination) {
        when {
            destination == MedicalDestination.CAPTURE && sessionState.destination == DiagnosisDestination.REVIEW ->
                destination = MedicalDestination.REVIEW

            destination == MedicalDestination.REVIEW && sessionState.destination == DiagnosisDestination.CAPTURE ->
                destination = MedicalDestination.CAPTURE
        }
    }

    // The dialog sits above whatever screen is current; dismissing it or pressing the first button
    // only clears upgradeInfo, and any download keeps running.
    upgradeInfo?.let { info ->
        AlertDialog(
            onDismissRequest = { upgradeInfo = null },
            confirmButton = {
                Row(Modifier.fillMaxWidth()) {
                    Button(onClick = { upgradeInfo = null }, modifier = Modifier.weight(1f), content = MainActivitySingletons.laterButtonLabel)
                    Spacer(Modifier.width(12.dp))
                    // Starting a download resets the install guard and the shown progress first,
                    // so the polling effect for the new id begins from a clean state.
                    Button(
                        onClick = {
                            val url = info.downloadUrl ?: return@Button
                            installLaunched = false
                            installDownloadProgress = null
                            installDownloadId = enqueueAuthenticatedApkDownload(context, url)
                        },
                        enabled = installDownloadId == null && !info.downloadUrl.isNullOrBlank(),
                        modifier = Modifier.weight(1f),
                    ) { Text("升级版本") }
                }
            },
            dismissButton = MainActivitySingletons.emptyContent,
            title = { Text("发现新版本${info.versionName?.let { " $it" }.orEmpty()}") },
            text = {
                Column {
                    Text(info.description ?: "有新版本可用，请升级后继续使用。")
                    // The progress bar appears only after the first poll result; the percentage is
                    // shown while downloading, and the final message replaces it once the download
                    // finishes.
                    installDownloadProgress?.let { progress ->
                        Spacer(Modifier.padding(top = 12.dp))
                        LinearProgressIndicator(progress = { progress.fraction }, modifier = Modifier.fillMaxWidth())
                        Text(
                            text = if (progress.finished) progress.message else "正在下载 ${progress.percent}%",
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            },
        )
    }

    // Settings is never opened directly; the authentication dialog sets the destination only after
    // a successful login.
    fun openSettings() {
        showSettingsAuthDialog = true
    }

    // System back is disabled on HOME and INQUIRY, and during capture or session restore so that
    // these cannot be interrupted.
    BackHandler(
        enabled = destination != MedicalDestination.HOME &&
            destination != MedicalDestination.INQUIRY &&
            !sessionState.isCapturing &&
            !sessionState.isRestoring,
    ) {
        // Leaving review through back closes the review state in the view model first, which keeps
        // the destination sync effect from bouncing the app back to REVIEW.
        if (destination == MedicalDestination.REVIEW) diagnosisSessionViewModel.onAction(DiagnosisAction.CloseReview)
        destination = backDestination(destination)
    }

    when (destination) {
        MedicalDestination.HOME -> {
            // AI consult and prescription each start a fresh view model session before navigating,
            // so every visit from Home begins empty.
            HomeScreen(
                onAiConsultClick = {
                    inquiryViewModel.startNewSession()
                    destination = MedicalDestination.INQUIRY
                },
                onDiagnosisClick = { destination = MedicalDestination.TRIAGE },
                onPrescriptionClick = {
                    prescriptionViewModel.startNewSession()
                    destination = MedicalDestination.PRESCRIPTION
                },
                onArticleClick = { article ->
                    selectedArticle = article
                    destination = MedicalDestination.HOME_ARTICLE
                },
                onPersonalReportsClick = { destination = MedicalDestination.PERSONAL_REPORTS },
                onSettingsClick = ::openSettings,
                trialRemainingDays = trialRemainingDays,
                showReportNavigation = reportEnabled,
                showPrescriptionNavigation = prescriptionEnabled,
            )
        }

        MedicalDestination.TRIAGE -> {
            // Each start callback clears all per-diagnosis report parameters before setting only
            // the ones its mode needs, then starts a session with that mode's steps and opens the
            // camera.
            TriageDeskScreen(
                onBackClick = { destination = MedicalDestination.HOME },
                diagnosisEnabled = !sessionState.isRestoring,
                onStartDiagnosisClick = { requestedSteps ->
                    diagnosisGender = null
                    handoffGender = null
                    specialtyReport = null
                    lipGroup = null
                    diagnosisSessionViewModel.startNewSession(requestedSteps)
                    destination = MedicalDestination.CAPTURE
                },
                onStartComprehensiveDiagnosisClick = { requestedGender ->
                    diagnosisGender = null
                    handoffGender = requestedGender
                    specialtyReport = null
                    lipGroup = null
                    diagnosisSessionViewModel.startNewSession(DiagnosisStep.entries.toList())
                    destination = MedicalDestination.CAPTURE
                },
                onStartSymptomDiagnosisClick = { requestedGender ->
                    diagnosisGender = requestedGender
                    handoffGender = null
                    specialtyReport = null
                    lipGroup = null
                    diagnosisSessionViewModel.startNewSession(listOf(DiagnosisStep.TONGUE))
                    destination = MedicalDestination.CAPTURE
                },
                onStartLipDiagnosisClick = { requestedGroup ->
                    diagnosisGender = null
                    handoffGender = null
                    specialtyReport = SpecialtyDiagnosisReport.LIP
                    lipGroup = requestedGroup
                    diagnosisSessionViewModel.startNewSession(listOf(DiagnosisStep.LOWER_LIP))
                    destination = MedicalDestination.CAPTURE
                },
                onStartSpecialtyDiagnosisClick = { requestedSteps, requestedReport ->
                    diagnosisGender = null
                    handoffGender = null
                    specialtyReport = requestedReport
                    lipGroup = null
                    diagnosisSessionViewModel.startNewSession(requestedSteps)
                    destination = MedicalDestination.CAPTURE
                },
                onAgeGroupSelected = { voiceNote = it },
            )
        }

        MedicalDestination.CAPTURE -> {
            DiagnosisCameraScreen(
                state = sessionState,
                controller = diagnosisCameraController,
                onAction = diagnosisSessionViewModel::onAction,
                onCapture = { diagnosisSessionViewModel.captureCurrentStep(diagnosisCameraController) },
                onSwitchLens = { diagnosisSessionViewModel.switchLens(diagnosisCameraController) },
                onSelectPhoto = diagnosisSessionViewModel::importCurrentStep,
                onBackClick = { destination = MedicalDestination.TRIAGE },
                permissionController = diagnosisPermissionController,
                gender = handoffGender ?: diagnosisGender,
                pictureActionsEnabled = pictureEnabled,
                onPhotoSwipe = onPhotoSwipe,
            )
        }

        MedicalDestination.REVIEW -> {
            DiagnosisReviewScreen(
                state = sessionState,
                onPhotoClick = { action ->
                    diagnosisSessionViewModel.onAction(action)
                    destination = MedicalDestination.CAPTURE
                },
                onPhotoUnavailable = diagnosisSessionViewModel::onReviewPhotoLoadFailed,
                onBackClick = {
                    diagnosisSessionViewModel.onAction(DiagnosisAction.CloseReview)
                    destination = MedicalDestination.CAPTURE
                },
                onComplete = {
                    val canReport = diagnosisReportRequest(
                        steps = sessionState.steps,
                        photoUris = sessionState.photoUris,
                        symptomGender = diagnosisGender,
                        specialtyReport = specialtyReport,
                        comprehensiveGender = handoffGender,
                        lipGroup = lipGroup,
                        ageGroup = voiceNote,
                    ) != null
                    if (canReport) {
                        destination = MedicalDestination.REPORT
                    } else {
                        diagnosisSessionViewModel.clearSession()
                        destination = MedicalDestination.TRIAGE
                    }
                },
                thumbnailLoader = diagnosisReviewThumbnailLoader,
            )
        }

        MedicalDestination.REPORT -> {
            // Rebuilt from current session state on each composition, so a restored session
            // produces the same request that review checked.
            val request = diagnosisReportRequest(
                steps = sessionState.steps,
                photoUris = sessionState.photoUris,
                symptomGender = diagnosisGender,
                specialtyReport = specialtyReport,
                comprehensiveGender = handoffGender,
                lipGroup = lipGroup,
                ageGroup = voiceNote,
            )
            if (request != null) {
                DiagnosisReportScreen(
                    request = request,
                    reportLoader = effectiveReportLoader,
                    onBackClick = { destination = MedicalDestination.REVIEW },
                    onDiagnosisEndClick = {
                        diagnosisSessionViewModel.clearSession()
                        diagnosisGender = null
                        handoffGender = null
                        specialtyReport = null
                        lipGroup = null
                        voiceNote = null
                        destination = MedicalDestination.TRIAGE
                    },
                    saveReportEnabled = reportEnabled,
                )
            } else {
                // The redirect runs in an effect so that navigation state is not written during
                // composition.
                LaunchedEffect(Unit) { destination = MedicalDestination.TRIAGE }
            }
        }

        MedicalDestination.PERSONAL_REPORTS -> {
            PersonalReportsScreen(
                onBackClick = { destination = MedicalDestination.HOME },
                onHomeClick = { destination = MedicalDestination.HOME },
                onInquiryClick = {
                    inquiryViewModel.startNewSession()
                    destination = MedicalDestination.INQUIRY
                },
                onDiagnosisClick = { destination = MedicalDestination.TRIAGE },
                onSettingsClick = ::openSettings,
            )
        }

        // Reached only from the authentication dialog's success callback, and restored as HOME
        // after recreation.
        MedicalDestination.SETTINGS -> {
            SettingsScreen(
                onHomeClick = { destination = MedicalDestination.HOME },
                expired = deviceExpired,
                onInquiryClick = {
                    inquiryViewModel.startNewSession()
                    destination = MedicalDestination.INQUIRY
                },
                onDiagnosisClick = { destination = MedicalDestination.TRIAGE },
                onPersonalReportsClick = { destination = MedicalDestination.PERSONAL_REPORTS },
            )
        }

        MedicalDestination.HOME_ARTICLE -> {
            HomeArticleWebScreen(
                article = selectedArticle,
                onBackClick = { destination = MedicalDestination.HOME },
            )
        }

        MedicalDestination.INQUIRY -> {
            InquiryRoute(
                viewModel = inquiryViewModel,
                onClose = { destination = MedicalDestination.HOME },
            )
        }

        MedicalDestination.PRESCRIPTION -> {
            PrescriptionRoute(
                viewModel = prescriptionViewModel,
                onBack = { destination = MedicalDestination.HOME },
            )
        }
    }

    // Composed after the destination screen so the dialog overlays whichever screen opened it;
    // success both closes it and switches to Settings.
    if (showSettingsAuthDialog) {
        SettingsAuthDialog(
            onDismiss = { showSettingsAuthDialog = false },
            authenticate = authenticateSettings,
            onAuthenticated = {
                showSettingsAuthDialog = false
                destination = MedicalDestination.SETTINGS
            },
        )
    }
}

/**
 * Returns true for every destination, so the system-bar effect hides the bars on each screen.
 */
fun MedicalDestination.usesImmersiveMode(): Boolean = true

@Preview(showBackground = true)
@Composable
private fun MedicalAppPreview() {
    MedicalTheme(dynamicColor = false, content = MainActivitySingletons.homeScreenContent)
}
