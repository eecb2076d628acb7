package cn.cydania.medical

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cn.cydania.medical.data.CacheDiagnosisPhotoStore
import cn.cydania.medical.device.DeviceGateState
import cn.cydania.medical.device.DeviceStartupGate
import cn.cydania.medical.device.DeviceStatusViewModel
import cn.cydania.medical.device.trialRemainingDaysForHome
import cn.cydania.medical.ui.diagnosis.CameraXDiagnosisCameraController
import cn.cydania.medical.ui.diagnosis.DiagnosisCameraController
import cn.cydania.medical.ui.diagnosis.DiagnosisSessionViewModel
import cn.cydania.medical.ui.diagnosis.PictureAvailabilityService
import cn.cydania.medical.ui.theme.MedicalTheme
import java.time.Clock

class MainActivity : ComponentActivity() {
    /**
     * Volume runs from 0 to 100, so 100 plays at full volume on the music stream.
     */
    private val clickToneGenerator by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 100) }
    private val clickGestureTracker by lazy {
        // Movement past this scaled slop turns a tap into a drag, and no click sounds.
        ClickSoundGestureTracker(ViewConfiguration.get(this).scaledTouchSlop)
    }
    private val deviceStatusViewModel: DeviceStatusViewModel by viewModels()
    internal val diagnosisSessionViewModel: DiagnosisSessionViewModel by viewModels {
        DiagnosisSessionViewModel.Factory(
            photoStore = CacheDiagnosisPhotoStore(
                directory = cacheDir,
                contentResolver = contentResolver,
            ),
            clock = Clock.systemDefaultZone(),
            imageDirectory = cacheDir,
            pictureValidator = PictureAvailabilityService(contentResolver),
        )
    }
    private val diagnosisCameraController: DiagnosisCameraController by lazy {
        CameraXDiagnosisCameraController(
            context = this,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before any WebView is created, so it comes ahead of super.onCreate and
        // setContent. It lets WebViews render the whole page rather than only the visible part, at
        // some memory cost.
        WebView.enableSlowWholeDocumentDraw()
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        enableEdgeToEdge()
        setContent {
            MedicalTheme(dynamicColor = false) {
                val gateState by deviceStatusViewModel.state.collectAsState()
                DeviceStartupGate(
                    state = gateState,
                    onRetry = deviceStatusViewModel::check,
                    onExit = { finishAndRemoveTask() },
                ) {
                    MedicalApp(
                        diagnosisSessionViewModel = diagnosisSessionViewModel,
                        diagnosisCameraController = diagnosisCameraController,
                        onPlayInteractionSound = ::playInteractionSound,
                        trialExpired = (gateState as? DeviceGateState.Checked)?.expired,
                        trialRemainingDays = gateState.trialRemainingDaysForHome(),
                    )
                }
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        var shouldPlayClick = false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> clickGestureTracker.onDown(event.x, event.y)
            MotionEvent.ACTION_MOVE -> clickGestureTracker.onMove(event.x, event.y)
            MotionEvent.ACTION_UP -> shouldPlayClick = clickGestureTracker.onUp(event.x, event.y)
            // A second finger turns the gesture into multi-touch, so it is no longer counted as a
            // click.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> clickGestureTracker.onCancel()
        }
        // The tracker is updated before the event is dispatched. The click plays only when a child
        // actually consumed the event and the up stayed within touch slop.
        val handled = super.dispatchTouchEvent(event)
        if (handled && shouldPlayClick) {
            playInteractionSound()
        }
        return handled
    }

    fun playInteractionSound() {
        clickToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 50)
    }

    override fun onDestroy() {
        // This frees the tone generator's native resources before the activity is torn down.
        clickToneGenerator.release()
        super.onDestroy()
    }
}
