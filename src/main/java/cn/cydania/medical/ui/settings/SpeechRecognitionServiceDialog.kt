/*
 * Lists the installed speech recognition services and shows a dialog for picking one.
 * discoverSpeechRecognitionServices asks the package manager for services that handle
 * RecognitionService.SERVICE_INTERFACE, drops those this app cannot bind, and records whether each
 * service holds RECORD_AUDIO. The dialog caches that list and shows a fixed system-default row
 * (null), a fixed "qwen" row, and then one row per discovered service, keyed by its flattened
 * component name. The choice goes to the caller through onSelect, and
 * speechRecognitionServiceLabel turns a selected value back into display text using the same three
 * cases.
 */
package cn.cydania.medical.ui.settings

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognitionService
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
import androidx.compose.runtime.remember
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

/**
 * Builds one option per resolved service, skipping any entry that has no serviceInfo.
 */
fun discoverSpeechRecognitionServices(
    context: Context,
): List<SpeechRecognitionServiceOption> {
    val packageManager = context.packageManager
    // The flag 0 asks for no extra resolve data, and the distinctBy at the end keeps only the
    // first option for each component string.
    return packageManager.queryIntentServices(
        Intent(RecognitionService.SERVICE_INTERFACE),
        0,
    ).mapNotNull { resolveInfo ->
        val serviceInfo = resolveInfo.serviceInfo ?: return@mapNotNull null
        // This is null when the service declares no permission; a declared one is checked against
        // this app's own package, since this app is the one that would bind.
        val requiredPermission = serviceInfo.permission
        // A null permission gives false here, but canBindRecognitionService still keeps the
        // service because it tests for null first. For example, a null permission is kept, while a
        // permission "X" that is not granted is skipped.
        val permissionGranted = requiredPermission?.let { permission ->
            packageManager.checkPermission(permission, context.packageName) ==
                PackageManager.PERMISSION_GRANTED
        } ?: false
        if (!canBindRecognitionService(requiredPermission, permissionGranted)) return@mapNotNull null

        // The component is ComponentName.flattenToString output, which is the value passed to
        // onSelect and compared with selectedService. The label falls back to the package name
        // when blank, and RECORD_AUDIO is checked for the service's package, not this app's.
        SpeechRecognitionServiceOption(
            component = ComponentName(
                serviceInfo.packageName,
                serviceInfo.name,
            ).flattenToString(),
            label = resolveInfo.loadLabel(packageManager).toString()
                .ifBlank { serviceInfo.packageName },
            recordAudioGranted = packageManager.checkPermission(
                Manifest.permission.RECORD_AUDIO,
                serviceInfo.packageName,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }.distinctBy { it.component }
}

/**
 * Handles three cases: "qwen" gets its fixed label, and null gets the system-default text. Any
 * other value shows the matching service's label, or the unavailable text when no discovered
 * service has that component, for example after it was filtered out.
 */
fun speechRecognitionServiceLabel(
    services: List<SpeechRecognitionServiceOption>,
    selectedComponent: String?,
): String = if (selectedComponent == "qwen") {
    "千问（阿里云）"
} else {
    selectedComponent
        ?.let { selected -> services.firstOrNull { it.component == selected }?.label ?: "已选择的服务不可用" }
        ?: "系统默认"
}

@Composable
fun SpeechRecognitionServiceDialog(
    selectedService: String?,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on context, so the package query runs once rather than on every recomposition.
    // Services installed while the dialog stays composed do not appear.
    val services = remember(context) { discoverSpeechRecognitionServices(context) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFFFFCF7))
                .padding(vertical = 12.dp)
                .testTag("settings_speech_dialog"),
        ) {
            Text(
                "选择语音识别服务",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
                color = Color(0xFF1A2625),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "所选服务将用于问诊语音输入。",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = Color(0xFFBD813A),
                fontSize = 14.sp,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Remembering the lambda keyed on onSelect keeps its identity stable across
                // recompositions.
                val selectDefault = remember(onSelect) { { onSelect(null) } }
                SpeechRecognitionServiceRow(
                    "系统默认",
                    selectedService == null,
                    true,
                    "settings_speech_option_default",
                    selectDefault,
                )
                val selectQwen = remember(onSelect) { { onSelect("qwen") } }
                SpeechRecognitionServiceRow(
                    "千问（阿里云）",
                    selectedService == "qwen",
                    true,
                    "settings_speech_option_qwen",
                    selectQwen,
                )
                // The default and qwen rows are still shown above this message, so the dialog is
                // never without a choice.
                if (services.isEmpty()) {
                    Text(
                        "未发现已安装的语音识别服务",
                        modifier = Modifier.padding(24.dp),
                    )
                }
                services.forEach { service ->
                    val label = if (service.recordAudioGranted) {
                        service.label
                    } else {
                        "${service.label}（无录音权限）"
                    }
                    // Also keyed on service, so each row captures its own component.
                    val selectService = remember(onSelect, service) { { onSelect(service.component) } }
                    SpeechRecognitionServiceRow(
                        label,
                        selectedService == service.component,
                        service.recordAudioGranted,
                        "settings_speech_option_${service.component}",
                        selectService,
                    )
                }
            }
            // Cancel only dismisses and leaves the current selection unchanged.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(end = 16.dp),
            ) { Text("取消", color = Color(0xFF26314A), fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

// Also lists the cameras in CameraDetectionDialog.
@Composable
internal fun SpeechRecognitionServiceRow(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // The clickable modifier comes before padding, so the full row width is the click target; when
    // enabled is false, clicks are ignored.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clickable(
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 24.dp)
            .testTag(tag),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            label,
            color = if (enabled) Color(0xFF1A2625) else Color(0xFF9A9A9A),
            fontSize = 21.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        // The check mark sits at the row's end, and the bold label also marks the selection.
        if (selected) {
            Text(
                "✓",
                modifier = Modifier.align(Alignment.CenterEnd),
                color = Color(0xFFC09351),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// A service without a required permission is always bindable; otherwise the app must hold that permission.
fun canBindRecognitionService(
    requiredPermission: String?,
    permissionGranted: Boolean,
): Boolean = requiredPermission == null || permissionGranted
