package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CaptureInk = Color(0xFF1A2625)
@Composable
private fun CameraBindingPanel(
    state: DiagnosisCameraBindingState,
    onRetry: () -> Unit,
    modifier: Modifier
) {
    val title = when (state) {
        DiagnosisCameraBindingState.Initializing -> "正在初始化相机"
        // In the Ready state nothing is drawn.
        DiagnosisCameraBindingState.Ready -> return
        is DiagnosisCameraBindingState.Error -> "相机初始化失败"
        DiagnosisCameraBindingState.NoHardware -> "未检测到可用相机"
    }

    Column(
        modifier = modifier
            .testTag("diagnosis_camera_binding_panel")
            .background(CaptureInk.copy(alpha = .90f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Initializing shows only the title. Only failures show a hint and a retry button.
        if (state is DiagnosisCameraBindingState.Error || state == DiagnosisCameraBindingState.NoHardware) {
            Text(
                text = if (state is DiagnosisCameraBindingState.Error) "无法启动取景器，请重试" else "请检查设备相机后重试",
                color = Color.White.copy(alpha = .72f),
                fontSize = 14.sp,
                modifier = Modifier.offset(y = 12.dp)
            )
            Box(
                modifier = Modifier
                    .offset(y = 30.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFFD79644))
                    .clickable(
                        role = Role.Button,
                        onClick = onRetry
                    )
                    .size(width = 136.dp, height = 48.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("重试相机", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
@Composable
private fun DiagnosisPagerGesture(
    state: DiagnosisSessionState,
    widthPx: Float,
    interactionLocked: Boolean,
    onAction: (DiagnosisAction) -> Unit,
    modifier: Modifier,
    onPhotoSwipe: () -> Unit
) {
    val currentPhotoSwipe = rememberUpdatedState(onPhotoSwipe)

    Box(
        modifier = modifier.semantics {
            customActions = listOf(
                CustomAccessibilityAction(
                    label = "上一步",
                    action = { selectStep(interactionLocked, state, onAction, state.currentStep - 1) }
                ),
                CustomAccessibilityAction(
                    label = "下一步",
                    action = { selectStep(interactionLocked, state, onAction, state.currentStep + 1) }
                )
            )
        }.pointerInput(state.currentStep, state.maxReachableIndex, interactionLocked, widthPx) {
            awaitEachGesture {
                val down = awaitFirstDown()
                // The photo area is the left 72% of the width. For 1000 px, a touch at x ≤ 720
                // counts.
                val gestureStartedOnPhoto = down.position.x <= widthPx * .72f
                // For 1000 px, the threshold is 180 px of horizontal travel.
                val threshold = widthPx * .18f
                var totalDelta = 0f

                while (true) {
                    val currentEvent = awaitPointerEvent()
                    // Stop tracking once the first pointer no longer appears in the event.
                    val currentPosition = currentEvent.changes.firstOrNull { it.id == down.id }?.position ?: break
                    // This is the net offset from the first touch, not a running sum. A negative
                    // value means a leftward swipe.
                    totalDelta = currentPosition.x - down.position.x
                    if (currentEvent.changes.none { it.pressed }) break
                }

                // The lock is checked only after the gesture has been followed to its end, so a
                // locked swipe is still tracked but does nothing.
                if (interactionLocked) return@awaitEachGesture

                when {
                    // A left swipe that starts on the photo only swipes the photo. A left swipe
                    // that starts elsewhere also advances the step.
                    gestureStartedOnPhoto && totalDelta <= -threshold -> currentPhotoSwipe.value.invoke()
                    totalDelta <= -threshold -> {
                        onAction(DiagnosisAction.SelectStep(state.currentStep + 1))
                        currentPhotoSwipe.value.invoke()
                    }
                    totalDelta >= threshold -> onAction(DiagnosisAction.SelectStep(state.currentStep - 1))
                }
            }
        }
    )
}

private fun selectStep(
    interactionLocked: Boolean,
    state: DiagnosisSessionState,
    onAction: (DiagnosisAction) -> Unit,
    index: Int
): Boolean {
    // This rejects the step when input is locked, when it is already the current step, or when it
    // is outside 0..maxReachableIndex. Returning false tells accessibility services the action was
    // not handled.
    if (interactionLocked || index == state.currentStep || index !in 0..state.maxReachableIndex) return false
    onAction(DiagnosisAction.SelectStep(index))
    return true
}
