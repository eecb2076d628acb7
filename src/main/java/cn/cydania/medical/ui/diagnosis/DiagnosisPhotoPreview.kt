/*
 * Shows a just-captured diagnosis photo along with the retake and confirm buttons below it.
 * DiagnosisPhotoPreview decodes the URI on the IO dispatcher through decodeDiagnosisPreview. A
 * failure flag switches the placeholder text from loading to a retake prompt.
 * DiagnosisPreviewActions reads the session state, picks the current step's URI and validation,
 * and reports RetakePhoto or ConfirmPhoto through onAction.
 */
package cn.cydania.medical.ui.diagnosis

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 诊断拍摄预览：展示刚拍摄的照片。
 *
 * [uri] 通过 ContentResolver 解码并显示；解码完成前显示加载提示，解码失败时提示重拍。
 */
@Composable
fun DiagnosisPhotoPreview(uri: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val resolver = context.contentResolver
    // 解码在 IO 线程完成，避免阻塞组合线程。解码失败时转入明确的"无法显示，请重拍"
    // 状态，不让用户长期停在"正在加载照片…"上。
    var failed by remember(uri) { mutableStateOf(false) }
    // produceState restarts its coroutine whenever uri changes, and the bitmap goes back to null,
    // so the loading text appears again until the new decode finishes.
    val bitmap by produceState<Bitmap?>(initialValue = null, uri) {
        try {
            value = withContext(Dispatchers.IO) {
                decodeDiagnosisPreview(resolver, uri)
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that leaving composition, or switching to a new uri,
            // stops the coroutine without being recorded as a decode failure.
            throw cause
        } catch (cause: Exception) {
            // 捕获任何非协程取消异常，包括解码失败与 ContentResolver 权限异常。
            failed = true
        }
    }
    Box(modifier = modifier.background(Color.Black).testTag("diagnosis_photo_preview"), contentAlignment = Alignment.Center) {
        // The delegated state is copied into a local val so the null check can smart-cast it for
        // Image.
        val captured = bitmap
        if (captured == null) {
            Text(
                text = if (failed) "照片无法显示，请重拍" else "正在加载照片…",
                color = Color.White,
            )
        } else {
            Image(
                bitmap = captured.asImageBitmap(),
                contentDescription = "拍摄照片预览",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
internal fun DiagnosisPreviewActions(
    state: DiagnosisSessionState,
    onAction: (DiagnosisAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // 校验结果只在"等待用户确认"预览阶段有效；其他状态下一律视为有效，
        // 不让上一次拍摄的旧校验结果卡住新画面。
        val validation = if (state.awaitingConfirmation) state.photoValidation else PhotoValidation.Valid
        // A missing or null entry for the current step becomes an empty string, so the prompt
        // always gets a non-null URI.
        val currentUri = state.photoUris[state.currentStep].orEmpty()
        DiagnosisPreviewPrompt(currentUri, validation, state.steps.size)
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { onAction(DiagnosisAction.RetakePhoto) },
                modifier = Modifier.weight(1f).testTag("diagnosis_retake"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFC09351),
                ),
            ) { Text("重拍") }
            // 照片校验通过后才可确认。
            val confirmEnabled = validation == PhotoValidation.Valid
            // The test tag and the label both depend on the step count. One step means this button
            // finishes the session; more steps mean it moves to the next one.
            Button(
                onClick = { onAction(DiagnosisAction.ConfirmPhoto) },
                modifier = Modifier.weight(1f).testTag(if (state.steps.size == 1) "diagnosis_finish" else "diagnosis_next"),
                enabled = confirmEnabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFC09351),
                ),
            ) { Text(captureConfirmationLabel(state.steps.size)) }
        }
    }
}

/** Decodes a software bitmap for the preview, downsampled so its longer side is about 1280 px. */
private fun decodeDiagnosisPreview(resolver: ContentResolver, uri: String): Bitmap =
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, Uri.parse(uri))) { decoder, info, _ ->
        decoder.setTargetSampleSize(ceil(maxOf(info.size.width, info.size.height) / 1280f).toInt().coerceAtLeast(1))
        // Forces a software-allocated bitmap rather than letting the decoder choose a
        // hardware-backed one.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
