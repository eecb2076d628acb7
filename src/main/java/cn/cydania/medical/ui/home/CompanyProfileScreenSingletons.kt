/*
 * Holds the reload button's composable content in one object-level lambda, so callers share a
 * single instance.
 */
package cn.cydania.medical.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CompanyProfileScreenSingletons {
    // Content of the reload button.
    internal val reloadButtonLabel: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }
}
