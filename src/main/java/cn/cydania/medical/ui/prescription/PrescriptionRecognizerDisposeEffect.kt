package cn.cydania.medical.ui.prescription

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import cn.cydania.medical.ui.inquiry.InquirySpeechRecognizer

// Releases the speech recognizer once it leaves the composition.
@Composable
internal fun PrescriptionRecognizerDisposeEffect(recognizer: InquirySpeechRecognizer) {
    // Keyed on the recognizer, so replacing it destroys the previous instance.
    DisposableEffect(recognizer) {
        onDispose { recognizer.destroy() }
    }
}
