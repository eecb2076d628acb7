/*
 * Builds the inquiry screen's Compose route: it collects view-model state and reads the TTS and
 * speech preferences, then builds a speech player and recognizer from them. Each of the two is
 * released through its own DisposableEffect when its key changes or the route leaves. Recognizer
 * callbacks feed draft text and speech state back into the view model. A coroutine watches state
 * and turns the streaming of the latest assistant message into player commands through
 * StreamingSpeechCoordinator. Back presses and the screen's back action share one close path, and
 * voice input first checks the RECORD_AUDIO permission.
 */
package cn.cydania.medical.ui.inquiry

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import cn.cydania.medical.data.DevicePreferences
import kotlinx.coroutines.flow.map

@Suppress("DEPRECATION")
@Composable
internal fun InquiryRoute(
    viewModel: InquiryViewModel,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val inquiryState by viewModel.state.collectAsState()
    // Keyed on context, so the preference flows below are not rebuilt on every recomposition.
    val preferences = remember(context) { DevicePreferences(context) }
    // Starting from Loading and wrapping each value in Ready lets the code below tell "not read
    // yet" from a read value; while Loading, no player is built.
    val ttsSelection by remember(preferences) {
        preferences.tts.map { TtsEngineSelection.Ready(it) }
    }.collectAsState(TtsEngineSelection.Loading)
    val speechSelection by remember(preferences) {
        preferences.speech.map { SpeechServiceSelection.Ready(it) }
    }.collectAsState(SpeechServiceSelection.Loading)
    // Keyed on ttsSelection, so a changed engine preference builds a new player;
    // ttsPlaybackBackend picks the backend from the engine package, and both backends report
    // errors as short toasts.
    val player = remember(context, ttsSelection) {
        val selection = ttsSelection
        if (selection is TtsEngineSelection.Ready) {
            val errorHandler = { message: String ->
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
            when (ttsPlaybackBackend(selection.enginePackage)) {
                TtsPlaybackBackend.COSYVOICE -> CosyVoiceInquiryTtsPlayer(onError = errorHandler)
                TtsPlaybackBackend.ANDROID -> AndroidInquiryTtsPlayer(
                    context = context,
                    enginePackage = selection.enginePackage,
                    onError = errorHandler,
                )
            }
        } else {
            null
        }
    }
    // Keyed on speechSelection, so a changed service preference builds a new recognizer;
    // speechRecognitionBackend picks the backend from the service component.
    val recognizer = remember(viewModel, context, speechSelection) {
        val selection = speechSelection
        if (selection is SpeechServiceSelection.Ready) {
            val listener = object : SpeechRecognitionListener {
                override fun onListeningChanged(isListening: Boolean) {
                    viewModel.updateSpeechState(
                        if (isListening) InquirySpeechState.Listening else InquirySpeechState.Idle,
                    )
                }

                // Partial results overwrite the draft so recognition shows up as it happens; only
                // final text goes through acceptRecognizedText.
                override fun onPartialText(text: String) {
                    viewModel.updateDraft(text)
                }

                override fun onFinalText(text: String) {
                    viewModel.acceptRecognizedText(text)
                }

                override fun onError(message: String) {
                    viewModel.updateSpeechState(InquirySpeechState.Error(message))
                }
            }
            when (speechRecognitionBackend(selection.serviceComponent)) {
                SpeechRecognitionBackend.QWEN -> QwenInquirySpeechRecognizer(listener)
                SpeechRecognitionBackend.ANDROID -> AndroidInquirySpeechRecognizer(
                    context = context,
                    listener = listener,
                    preferredService = selection.serviceComponent,
                )
            }
        } else {
            null
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                // A grant only resets the state to Idle; recognition is not started here, so the
                // user has to begin voice input again.
                viewModel.updateSpeechState(InquirySpeechState.Idle)
            } else {
                viewModel.updateSpeechState(InquirySpeechState.Error("未授予录音权限，仍可使用文字问诊"))
            }
        },
    )
    // Runs when the recognizer is replaced or the route leaves composition, so each recognizer is
    // destroyed exactly once.
    DisposableEffect(viewModel, recognizer) {
        onDispose {
            recognizer?.destroy()
        }
    }
    DisposableEffect(player) {
        onDispose {
            player?.shutdown()
        }
    }

    // Reads the latest assistant reply aloud while it streams in.
    LaunchedEffect(viewModel, player) {
        // While preferences are still Loading the effect ends at once; it restarts when the player
        // key changes.
        val ttsPlayer = player ?: return@LaunchedEffect
        // A fresh coordinator per effect run means its tracking starts over for each new player.
        val coordinator = StreamingSpeechCoordinator()
        viewModel.state.collect { state ->
            val message = state.messages.lastOrNull { it.role == InquiryRole.ASSISTANT } ?: return@collect
            coordinator.update(
                SpeechStreamSnapshot(
                    messageId = message.id,
                    text = message.text,
                    isStreaming = state.isStreaming,
                    failed = message.failed,
                ),
            ).forEach { command ->
                when (command) {
                    SpeechStreamCommand.Begin -> ttsPlayer.beginStreaming()
                    is SpeechStreamCommand.Append -> ttsPlayer.appendStreaming(command.text)
                    SpeechStreamCommand.Finish -> ttsPlayer.finishStreaming()
                    // A Cancel command stops playback outright instead of finishing it.
                    SpeechStreamCommand.Cancel -> ttsPlayer.stop()
                }
            }
        }
    }

    // Recognition and playback are halted before the session is cancelled and the route is closed,
    // so no callback acts on a cancelled session.
    val closeAndCancel = {
        recognizer?.cancel()
        player?.stop()
        viewModel.cancelSession()
        onClose()
    }
    BackHandler(onBack = closeAndCancel)

    InquiryScreen(
        state = inquiryState,
        onDraftChange = viewModel::updateDraft,
        onSend = viewModel::sendDraft,
        onRetryLast = viewModel::retryLastFailed,
        onBeginVoice = {
            beginVoiceInput(player) {
                // The permission is checked on every voice start, because it can be revoked while
                // the route is open.
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    recognizer?.start()
                } else {
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        },
        onFinishVoice = { recognizer?.finish() },
        onCancelVoice = { recognizer?.cancel() },
        onBack = closeAndCancel,
        onCopy = { text ->
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            clipboard?.setPrimaryClip(ClipData.newPlainText("问诊回复", text))
            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
        },
        onSpeak = { text ->
            if (player == null) {
                // Player is null while the TTS preference is Loading.
                Toast.makeText(context, "语音播放不可用", Toast.LENGTH_SHORT).show()
            } else {
                player.speak(text)
            }
        },
    )
}
