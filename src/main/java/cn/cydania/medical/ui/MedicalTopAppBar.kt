/*
 * Draws a top app bar with a back control and a one-line title, plus a modifier that pads screen
 * content away from system areas. The back control is a text button when leadingText is given and
 * an arrow icon button otherwise, and centerTitle picks a centered or start-aligned bar. Both bar
 * variants share one color set and one navigation lambda, are fixed at 48dp and get zero window
 * insets, so they add no system-bar padding of their own. medicalScreenInsets pads only the sides
 * and bottom, leaving the top edge unpadded.
 */
package cn.cydania.medical.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun MedicalTopAppBar(
    title: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    backDescription: String = "返回",
    backEnabled: Boolean = true,
    backModifier: Modifier = Modifier,
    leadingText: String? = null,
    centerTitle: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // The Column behind the bar is painted with this same container color, so any space the Column
    // takes beyond the bar's 48dp matches the bar.
    val appBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color(0xFFE8B473),
        navigationIconContentColor = Color(0xFF17211F),
        titleContentColor = Color(0xFF17211F),
        actionIconContentColor = Color(0xFF17211F)
    )
    // Built once and passed to whichever bar variant is chosen, so the back control behaves the
    // same in both layouts.
    val navigationContent: @Composable () -> Unit = {
        val backButtonModifier = backModifier.semantics(mergeDescendants = false) {
            contentDescription = backDescription
        }

        if (leadingText != null) {
            TextButton(
                onClick = onBackClick,
                modifier = backButtonModifier,
                enabled = backEnabled
            ) {
                Text(leadingText)
            }
        } else {
            IconButton(
                onClick = onBackClick,
                modifier = backButtonModifier,
                enabled = backEnabled
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = null
                )
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFE8B473)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Both branches take the same modifier, insets, colors and actions and differ only in
        // title placement.
        if (centerTitle) {
            // The zero WindowInsets stop the bar from adding status-bar padding, which would not
            // fit inside the fixed 48dp height.
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                },
                modifier = Modifier.height(48.dp),
                navigationIcon = navigationContent,
                actions = actions,
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = appBarColors
            )
        } else {
            TopAppBar(
                title = {
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                },
                modifier = Modifier.height(48.dp),
                navigationIcon = navigationContent,
                actions = actions,
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = appBarColors
            )
        }
    }
}

/**
 * Applies safe-drawing insets on the left, right and bottom only; the top is excluded.
 */
@Composable
fun Modifier.medicalScreenInsets(): Modifier {
    return windowInsetsPadding(
        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
    )
}
