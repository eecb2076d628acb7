/*
 * Fixed opaque colors, given as ARGB hex, for the page, container, border, title, body text, muted
 * text and action of a dialog.
 */
package cn.cydania.medical.device

import androidx.compose.ui.graphics.Color

internal object StartupDialogColors {
    val page = Color(0xFFF9F3E7)

    val container = Color(0xFFFFFCF7)

    val border = Color(0xFFF2B97A)

    val title = Color(0xFF984800)

    val text = Color(0xFF33241D)

    val mutedText = Color(0xFF797363)

    val action = Color(0xFFC88C40)
}
