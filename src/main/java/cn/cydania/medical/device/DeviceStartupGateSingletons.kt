/*
 * Holds fixed button-label lambdas, each drawing one Text in a RowScope.
 */
package cn.cydania.medical.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the device startup gate.
internal object DeviceStartupGateSingletons {
    val exitAppLabel: @Composable RowScope.() -> Unit = { Text("退出应用") }
    val retryLabel: @Composable RowScope.() -> Unit = { Text("重新检测") }
    /**
     * Same text as exitAppLabel, held as a separate instance.
     */
    val exitAppLabelSecond: @Composable RowScope.() -> Unit = { Text("退出应用") }
}
