// Stand-in for the device camera behind CameraXDiagnosisCameraController: Robolectric has no camera
// that CameraX can bind and take a picture with. It binds at once, offers a back and a front lens,
// and each capture writes a real JPEG (a solid frame, its shade set by the lens) via Bitmap.compress.
package cn.cydania.medical.stubs

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import cn.cydania.medical.ui.diagnosis.DiagnosisCameraBindingState
import cn.cydania.medical.ui.diagnosis.DiagnosisCameraController
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

internal class StandInDiagnosisCameraController : DiagnosisCameraController {
    override val bindingState = MutableStateFlow<DiagnosisCameraBindingState>(DiagnosisCameraBindingState.Initializing)
    override val lensFacing = MutableStateFlow(CameraSelector.LENS_FACING_BACK)
    override val canSwitchLens = MutableStateFlow(true)
    private var bound = false

    override fun bind(previewView: PreviewView, lifecycleOwner: LifecycleOwner) {
        bound = true
        bindingState.value = DiagnosisCameraBindingState.Ready
    }

    override fun unbind() {
        bound = false
        bindingState.value = DiagnosisCameraBindingState.Initializing
    }

    override fun retryBinding() {
        if (bound) bindingState.value = DiagnosisCameraBindingState.Ready
    }

    override fun switchLens() {
        lensFacing.value = if (lensFacing.value == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
    }

    override suspend fun captureTo(destination: File): Result<Unit> = runCatching {
        check(bound) { "Camera is not bound" }
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        frame.eraseColor(if (lensFacing.value == CameraSelector.LENS_FACING_BACK) Color.rgb(200, 150, 120) else Color.rgb(120, 150, 200))
        destination.outputStream().use { check(frame.compress(Bitmap.CompressFormat.JPEG, 90, it)) { "JPEG encoding failed" } }
    }
}
