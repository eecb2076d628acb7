package cn.cydania.medical.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The 80 shades feed the dark scheme and the 40 shades feed the light scheme.
 */
val Purple80 = Color(0xFFD0BCFF)      // dark primary
val PurpleGrey80 = Color(0xFFCCC2DC)  // dark secondary
val Pink80 = Color(0xFFEFB8C8)        // dark tertiary

val Purple40 = Color(0xFF6650A4)      // light primary
val PurpleGrey40 = Color(0xFF625B71)  // light secondary
val Pink40 = Color(0xFF7D5260)        // light tertiary
