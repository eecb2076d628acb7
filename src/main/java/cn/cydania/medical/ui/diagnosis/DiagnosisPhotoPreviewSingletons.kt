/*
 * Holds the retake button's "重拍" label as one shared top-level row-content lambda.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val retakeButtonLabel: @Composable RowScope.() -> Unit =  {
        Text(text = "重拍")
    }
