package cn.cydania.medical.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom navigation bar: a weighted row of items when the scaled width exceeds the
// scaled height, otherwise a fixed-size box with items placed by offset.
@Composable
@Suppress("FunctionName")
fun BoxScope.MedicalBottomNavigation(
    selectedIndex: Int,
    onHomeClick: () -> Unit = {},
    onInquiryClick: () -> Unit = {},
    onDiagnosisClick: () -> Unit = {},
    onPrescriptionClick: () -> Unit = {},
    onPersonalReportsClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    x: (Float) -> Dp,
    y: (Float) -> Dp,
    textScale: Float,
    showReportNavigation: Boolean = true,
    showPrescriptionNavigation: Boolean = true,
) {
    val navigationItems = homeNavigationItems(
        showReportNavigation,
        showPrescriptionNavigation,
        onInquiryClick,
        onDiagnosisClick,
        onPrescriptionClick,
        onPersonalReportsClick,
        onSettingsClick,
    )

    // Both sides pass through the caller's scalers, so the row layout is used only when x scales
    // this reference width beyond y's scaling of the reference height.
    if (x(750f) > y(1624f)) {
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(64.dp)
                .background(Color(0xFFFFFBF0)),
        ) {
            // Weight 1f gives every shown item an equal share, however many optional tabs are
            // hidden.
            navigationItems.forEach { item ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .selectable(
                            selected = selectedIndex == item.destinationIndex,
                            role = Role.Tab,
                            onClick = item.onClick,
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    NavigationIcon(
                        icon = item.icon,
                        modifier = Modifier.size(26.dp),
                    )
                    Text(
                        text = item.label,
                        modifier = Modifier.padding(top = 4.dp),
                        color = NavigationInk,
                        fontSize = 12.sp,
                        fontWeight = if (selectedIndex == item.destinationIndex) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    } else {
        // Height is scaled with x, not y, so the bar keeps its proportions to its width.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .size(width = x(750f), height = x(127f))
                .background(Color(0xFFFFFBF0))
                .border(width = 0.5.dp, color = Color(0xFFF6EED6)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Item width depends on which optional tabs are shown.
            val itemWidth = homeNavigationItemWidth(
                totalWidth = 750f,
                showReport = showReportNavigation,
                showPrescription = showPrescriptionNavigation,
            )

            // Offsets are computed in unscaled units and then passed through x; with an itemWidth
            // of 150, index 2 starts at x(300f).
            navigationItems.forEachIndexed { index, item ->
                NavigationItem(
                    modifier = Modifier.offset(x = x(index * itemWidth), y = 0.dp),
                    width = x(itemWidth),
                    label = item.label,
                    x = x,
                    y = y,
                    textScale = textScale,
                    icon = item.icon,
                    selected = selectedIndex == item.destinationIndex,
                    onClick = item.onClick,
                )
            }
        }
    }
}

/**
 * Labels use this one colour whether or not they are selected; only the font weight marks the
 * selection.
 */
private val NavigationInk = Color(0xFF984800)
