/*
 * Reads the preferred TTS engine package from device preferences, builds the matching player once
 * that value is known, and wraps the player in a PreviewPromptPlayback that re-speaks the prompt
 * whenever the photo, validation result or step count changes while the screen is resumed. Two
 * paths stop speech outside the resumed state: a lifecycle observer and the collected lifecycle
 * state. When the player is replaced or the composable leaves composition, disposal shuts that
 * player down. The replay button calls the same playback object.
 */
package cn.cydania.medical.ui.diagnosis

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.cydania.medical.data.DevicePreferences
import cn.cydania.medical.ui.inquiry.AndroidInquiryTtsPlayer
import cn.cydania.medical.ui.inquiry.CosyVoiceInquiryTtsPlayer
import cn.cydania.medical.ui.inquiry.InquiryTtsPlayer
import cn.cydania.medical.ui.inquiry.TtsPlaybackBackend
import cn.cydania.medical.ui.inquiry.ttsPlaybackBackend
import kotlinx.coroutines.flow.first

/**
 * 诊断预览引导条：显示提示文案并通过 TTS 朗读，右侧提供手动重播按钮。
 * 界面离开前台时停止朗读。
 */
@Composable
internal fun DiagnosisPreviewPrompt(
    photoUri: String,
    validation: PhotoValidation,
    stepCount: Int,
) {
    val context = LocalContext.current
    // Separates "preference not read yet" from "read and null", because a null package is still
    // passed on to ttsPlaybackBackend as a valid value.
    var engineLoaded by remember { mutableStateOf(false) }
    var enginePackage by remember { mutableStateOf<String?>(null) }
    // Keyed on context, so the preference is read once per context; first() takes only the current
    // value and ignores later changes.
    LaunchedEffect(context) {
        enginePackage = DevicePreferences(context).tts.first()
        engineLoaded = true
    }
    // Stays null until the preference has loaded, which keeps playback null and the replay button
    // disabled; a new player is built when the loaded package arrives.
    val player: InquiryTtsPlayer? = remember(context, engineLoaded, enginePackage) {
        if (!engineLoaded) null else when (ttsPlaybackBackend(enginePackage)) {
            TtsPlaybackBackend.ANDROID -> AndroidInquiryTtsPlayer(
                context = context,
                enginePackage = enginePackage,
                onError = { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() },
            )

            TtsPlaybackBackend.COSYVOICE -> CosyVoiceInquiryTtsPlayer(
                onError = { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() },
            )
        }
    }
    // A new playback wrapper is created for each new player, and it is null while the player is
    // null.
    val playback = remember(player) {
        player?.let {
            PreviewPromptPlayback(
                speak = it::speak,
            )
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collected as state so the effect below reruns on every lifecycle state change.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()

    // Keyed on player, so replacing the player removes the old observer and shuts down the old
    // player before the new one is observed.
    DisposableEffect(player, lifecycleOwner.lifecycle) {
        val lifecycle = lifecycleOwner.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Stops speech on ON_STOP, separately from the state check in the effect below.
                player?.stop()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            player?.shutdown()
        }
    }

    LaunchedEffect(playback, photoUri, validation, stepCount, lifecycleState) {
        // Speech happens only in RESUMED; any other state, such as STARTED after a pause, stops
        // the player instead.
        if (lifecycleState == Lifecycle.State.RESUMED) {
            playback?.update(photoUri, validation, stepCount)
        } else {
            player?.stop()
        }
    }

    // Replay stays disabled while the player is still loading or the photo is still being checked.
    val replayEnabled = playback != null && validation != PhotoValidation.Checking
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(color = Color(0xFFFFEDD9), shape = RoundedCornerShape(12.dp))
            .padding(start = 16.dp, end = 4.dp)
            .testTag("diagnosis_preview_prompt"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = previewPromptText(
                validation = validation,
                stepCount = stepCount,
            ),
            modifier = Modifier.weight(1f).padding(vertical = 10.dp),
            color = Color(0xFFA16A2B),
            fontSize = 16.sp,
        )
        IconButton(
            onClick = { playback?.replay() },
            modifier = Modifier.size(48.dp).testTag("diagnosis_preview_replay"),
            enabled = replayEnabled,
        ) {
            DiagnosisPreviewReplayIcon()
        }
    }
}
