/*
 * Defines the print button's row content once at top level: a 24 dp printer icon followed by "打印"
 * text, which is padded 4 dp from the icon.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val printButtonContent: @Composable RowScope.() -> Unit =  {
            PrinterIcon(modifier = Modifier.size(24.dp))
            Text(text = "打印", modifier = Modifier.padding(start = 4.dp))
        }
