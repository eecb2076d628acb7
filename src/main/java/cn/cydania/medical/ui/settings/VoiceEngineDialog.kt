/*
 * Shows a dialog that lists text-to-speech engine options, highlights the chosen one, reports a
 * tap to the caller and starts a spoken preview of a fixed sample sentence. A short-lived
 * TextToSpeech instance is created only to read the installed engines, inside a DisposableEffect.
 * Two preview players are remembered across recompositions. All three are released together when
 * the effect is disposed. The status line is shared state, written by both players' callbacks and
 * by the click handler.
 */
package cn.cydania.medical.ui.settings

import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.cydania.medical.ui.inquiry.CosyVoiceInquiryTtsPlayer

/**
 * Spoken by every preview and echoed in the status line when the cosy player reports that playback
 * started.
 */
private const val SAMPLE_TEXT = "您好，这是一段语音引擎试听。"

@Composable
fun VoiceEngineDialog(
    selectedEngine: String?,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Starts empty, so the first frame shows the empty-state text until discovery fills the list.
    var engines by remember { mutableStateOf<List<TextToSpeech.EngineInfo>>(emptyList()) }
    var status by remember { mutableStateOf("选择语音引擎后将播放一段试听文本。") }
    // Keyed on selectedEngine so a new value from the caller resets the highlight, while a local
    // tap moves the check mark at once.
    var selected by remember(selectedEngine) { mutableStateOf(selectedEngine) }
    // Its status callback writes straight into Compose state, so messages appear in the dialog.
    val player = remember(context) { TtsPreviewPlayer(context) { status = it } }
    val cosyPlayer = remember {
        CosyVoiceInquiryTtsPlayer(
            onStarted = { status = "正在试听：${SAMPLE_TEXT}" },
            onError = { message -> status = message }
        )
    }

    // If the context or either player changes, the old discovery instance is shut down, the
    // players are released and a new discovery instance is built.
    DisposableEffect(context, player, cosyPlayer) {
        // Posting the refresh to the main looper keeps the state write on the main thread,
        // whichever thread runs the init listener.
        val mainThread = Handler(Looper.getMainLooper())
        // Declared before assignment so the init listener can refer to the same instance.
        var discovery: TextToSpeech? = null
        // The engine list is read again once the discovery instance has finished initializing.
        discovery = TextToSpeech(context) {
            mainThread.post { engines = discovery?.engines ?: emptyList() }
        }
        // An immediate read that may happen before initialization completes; the listener above
        // replaces it later.
        engines = discovery.engines
        onDispose {
            discovery?.shutdown()
            player.close()
            cosyPlayer.shutdown()
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFFFFCF7))
                .padding(vertical = 12.dp)
                .testTag("settings_tts_dialog")
        ) {
            Text(
                "选择语音引擎",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
                color = Color(0xFF1A2625),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                status,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = Color(0xFFBD813A),
                fontSize = 14.sp
            )
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                // Each engine becomes a (name, label) pair, with the label falling back to the
                // package name when null.
                buildVoiceEngineOptions(engines.map { it.name to (it.label ?: it.name) })
                    .forEach { option ->
                        VoiceEngineOption(
                            label = option.label,
                            selected = selected == option.value,
                            tag = "settings_tts_option_${option.value ?: "default"}"
                        ) {
                            selected = option.value
                            onSelect(option.value)
                            // For LOCAL options only the cosy player is stopped. For other options
                            // the preview player is closed and the status shows a preparing
                            // message. Either way, playVoicePreview then receives both players'
                            // entry points.
                            if (option.type == VoiceEngineType.LOCAL) {
                                cosyPlayer.stop()
                            } else {
                                player.close()
                                status = "正在准备试听…"
                            }
                            playVoicePreview(option, SAMPLE_TEXT, player::play, cosyPlayer::speak)
                        }
                    }
                // True both before discovery reports and when no engines are installed.
                if (engines.isEmpty()) {
                    Text("未发现其他已安装的本地语音引擎", modifier = Modifier.padding(24.dp))
                }
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.End).padding(end = 16.dp),
            ) { Text("关闭", color = Color(0xFF26314A), fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * A full-width radio-role row; selection shows as a bold label plus a check mark aligned to the
 * end.
 */
@Composable
private fun VoiceEngineOption(
    label: String,
    selected: Boolean,
    tag: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxWidth().height(64.dp)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 24.dp)
            .testTag(tag),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            label,
            color = Color(0xFF1A2625),
            fontSize = 21.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        if (selected) {
            Text(
                "✓",
                color = Color(0xFFC09351),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }
    }
}
