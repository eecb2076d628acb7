package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.ranges.coerceAtLeast

private val CaptureInk = Color(0xFF1A2625)

@Composable
private fun PermissionPanel(
    status: DiagnosisCameraPermissionStatus,
    scale: Float,
    onRecoverPermission: () -> Unit,
    modifier: Modifier,
) {
    // The panel and the button share this corner radius, which has no floor.
    val radius = 24f * scale
    Column(
        modifier = modifier
            .testTag("diagnosis_permission_panel")
            .clip(RoundedCornerShape(radius.dp))
            .background(CaptureInk.copy(alpha = .82f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // At scale 0.5, 28 × 0.5 gives 14, which the floor raises to 16sp.
        Text(
            text = "需要相机权限才能拍摄诊断照片",
            color = Color.White,
            fontSize = (28f * scale).coerceAtLeast(16f).sp,
        )
        Text(
            text = "授权后可在取景框中完成八个拍摄步骤",
            color = Color.White.copy(alpha = .7f),
            fontSize = (21f * scale).coerceAtLeast(13f).sp,
            modifier = Modifier.offset(y = (18f * scale).dp),
        )
        // The button's height never drops below 48dp, which keeps it a usable touch target at
        // small scales. Offsets move where items are drawn without changing their measured size,
        // so the Column still centres them as if unshifted.
        Box(
            modifier = Modifier
                .offset(y = (48f * scale).dp)
                .clip(RoundedCornerShape(radius.dp))
                .background(Color(0xFFD79644))
                .clickable(role = Role.Button, onClick = onRecoverPermission)
                .size(
                    width = (190f * scale).coerceAtLeast(96f).dp,
                    height = (64f * scale).coerceAtLeast(48f).dp,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Permanently denied permissions can only be granted from the system settings.
            Text(
                text = if (status == DiagnosisCameraPermissionStatus.PERMANENTLY_DENIED) "前往设置" else "重新授权",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Lowercasing with Locale.ROOT keeps the key the same on every device locale; under a Turkish
 * locale, for example, a default-locale lowercase would turn "I" into a dotless "ı". The key comes
 * from the enum constant's name, so renaming a constant changes its key.
 */
private val DiagnosisStep.key: String get() = name.lowercase(Locale.ROOT)
