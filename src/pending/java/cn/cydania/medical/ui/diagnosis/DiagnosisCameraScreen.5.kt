package cn.cydania.medical.ui.diagnosis

import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner

private val CaptureInk = Color(0xFF1A2625)

// Camera viewport: a preview view bound to the controller, the step overlay image and the
// binding panel shown until the camera is ready.
@Composable
private fun CameraViewport(step: DiagnosisStep, controller: DiagnosisCameraController, cornerRadius: Dp, bindingState: DiagnosisCameraBindingState, onRetryBinding: () -> Unit, modifier: Modifier) {
    val lifecycleOwner = LocalLifecycleOwner.current
    var previewView by remember {
        mutableStateOf<PreviewView?>(null)
    }

    // Binds the camera once the preview view exists and releases it when the keys change or leave.
    DisposableEffect(controller, lifecycleOwner, previewView) {
        val view = previewView
        // On the first run the view is still null, so nothing is bound, but onDispose still calls
        // unbind.
        if (view != null) {
            controller.bind(view, lifecycleOwner)
        }
        onDispose {
            controller.unbind()
        }
    }

    Box(modifier=modifier.clip(RoundedCornerShape(cornerRadius)).background(CaptureInk).testTag("diagnosis_camera_viewport"), contentAlignment=Alignment.Center) {
        Box(modifier=Modifier.fillMaxSize().testTag("diagnosis_camera_source_frame"), contentAlignment=Alignment.TopStart) {
            AndroidView(factory={
                context -> PreviewView(context).apply{
                    scaleType=PreviewView.ScaleType.FILL_CENTER
                    // COMPATIBLE mode draws through a TextureView, which follows the rounded clip
                    // and lets the overlay draw above the preview.
                    implementationMode=PreviewView.ImplementationMode.COMPATIBLE
                    // Storing the view in state recomposes, so the effect above runs again with a
                    // non-null view and binds; the factory runs once per created view.
                    previewView=this
                }
            }, modifier=Modifier.fillMaxSize().testTag("diagnosis_camera_preview"))
            // FillBounds stretches the overlay to the whole frame whatever its aspect ratio, while
            // the preview is cropped by FILL_CENTER.
            Image(painter=painterResource(id=step.overlayDrawable), contentDescription=null, modifier=Modifier.fillMaxSize().testTag("diagnosis_overlay_${step.key}"), contentScale=ContentScale.FillBounds)
            // Drawn last so the panel covers both preview and overlay until binding is Ready.
            if (bindingState != DiagnosisCameraBindingState.Ready) {
                CameraBindingPanel(bindingState, onRetryBinding, Modifier.fillMaxSize())
            }
        }
    }
}
