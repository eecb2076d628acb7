/*
 * Declares a camera controller that exposes binding state, lens facing and lens-switch
 * availability as StateFlows. It also provides a helper that captures into a temporary file beside
 * the destination, rejects empty output, and atomically moves the file into place, so the
 * destination only ever receives a finished photo.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow

internal interface DiagnosisCameraController {
    val bindingState: StateFlow<DiagnosisCameraBindingState>
    val lensFacing: StateFlow<Int>
    val canSwitchLens: StateFlow<Boolean>

    fun bind(previewView: PreviewView, lifecycleOwner: LifecycleOwner)
    fun unbind()
    fun retryBinding()
    fun switchLens()
    suspend fun captureTo(destination: File): Result<Unit>
}

internal suspend fun captureToStagedFile(
    destination: File,
    capture: suspend (File) -> Result<Unit>
): Result<Unit> {
    // Making the path absolute gives a relative name such as "a.jpg" a non-null parent, the
    // working directory.
    val target = destination.absoluteFile
    val parent = target.parentFile
        ?: return Result.failure(IOException("Capture destination has no parent directory"))
    if (!parent.isDirectory && !parent.mkdirs()) {
        return Result.failure(IOException("Cannot create capture destination directory: $parent"))
    }
    val staged = runCatching {
        // The staged file sits in the destination's own directory because ATOMIC_MOVE needs both
        // paths on one filesystem.
        File.createTempFile(".${target.name}.", ".camera", parent)
    }.getOrElse { return Result.failure(it) }
    return try {
        capture(staged).mapCatching<Unit, Unit> {
            if (staged.length() == 0L) throw IOException("Camera produced an empty output file")
            Files.move(
                staged.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an ordinary failure
        // Result.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    } finally {
        // After a successful move the staged path is gone and this does nothing; otherwise it
        // removes the leftover file.
        staged.delete()
    }
}
