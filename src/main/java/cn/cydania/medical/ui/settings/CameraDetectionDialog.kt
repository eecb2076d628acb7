package cn.cydania.medical.ui.settings

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Names a Camera2 id by its lens facing. An id the device does not know throws.
 */
fun cameraDisplayLabel(context: Context, cameraId: String): String =
    when (context.getSystemService(CameraManager::class.java)!!.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING)) {
        CameraCharacteristics.LENS_FACING_FRONT -> "前置摄像头"
        CameraCharacteristics.LENS_FACING_BACK -> "后置摄像头"
        CameraCharacteristics.LENS_FACING_EXTERNAL -> "外接摄像头"
        else -> "摄像头"
    }

/**
 * Lists the device's cameras by Camera2 id; choosing one reports its id and leaves the dialog open.
 */
@Composable
fun CameraDetectionDialog(
    selectedCamera: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val cameras = remember(context) {
        runCatching { context.getSystemService(CameraManager::class.java)!!.cameraIdList.toList() }.getOrDefault(emptyList())
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFFFFCF7))
                .padding(vertical = 12.dp)
                .testTag("settings_camera_dialog"),
        ) {
            Text(
                "选择摄像头",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp),
                color = Color(0xFF1A2625),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                if (cameras.isEmpty()) {
                    Text("未检测到摄像头", modifier = Modifier.padding(24.dp))
                }
                cameras.forEach { id ->
                    val label = runCatching { "${cameraDisplayLabel(context, id)}（$id）" }.getOrDefault(id)
                    SpeechRecognitionServiceRow(label, selectedCamera == id, true, "settings_camera_option_$id") { onSelect(id) }
                }
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(end = 16.dp),
            ) { Text("关闭", color = Color(0xFF26314A), fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
