package cn.cydania.medical.ui.diagnosis

import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlinx.coroutines.flow.StateFlow

internal interface DiagnosisCameraController {
    val bindingState: StateFlow<DiagnosisCameraBindingState>
    val lensFacing: StateFlow<Int>
    val canSwitchLens: StateFlow<Boolean>

    fun bind(previewView: PreviewView, lifecycleOwner: LifecycleOwner)
    fun unbind()
    fun retryBinding()
    fun switchLens()
    /**
     * Callers must check the returned Result rather than assume the destination file was written.
     */
    suspend fun captureTo(destination: File): Result<Unit>
}
