package cn.cydania.medical

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.cydania.medical.ui.home.HomeScreen

internal object MainActivitySingletons {
    // Label of the button that postpones the upgrade.
    val laterButtonLabel: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }

    // Label of the button that starts the upgrade right away.
    val upgradeNowButtonLabel: @Composable RowScope.() -> Unit = {
        Text("立即升级")
    }

    val emptyContent: @Composable () -> Unit = {}

    val homeScreenContent: @Composable () -> Unit = {
        HomeScreen()
    }
}
