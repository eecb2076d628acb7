/*
 * Wraps content in MaterialTheme with a color scheme chosen from the dark flag and the device's
 * support for dynamic color, plus the shared Typography.
 */
package cn.cydania.medical.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun MedicalTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // 动态取色仅在 Android 12 (S) 及以上可用
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // Branches are tried in order, so on API 31+ with dynamicColor the wallpaper-derived scheme
    // wins over the fixed palettes. For example, dynamicColor=true on API 30 with darkTheme=true
    // falls through to DarkColorScheme.
    val colorScheme: ColorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The context is read only in this branch because the dynamic scheme builders need it.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
