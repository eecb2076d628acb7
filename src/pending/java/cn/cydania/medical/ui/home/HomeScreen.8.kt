package cn.cydania.medical.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val NavigationInk = Color(0xFF984800)

fun homeNavigationLabels(
    showReport: Boolean,
    showPrescription: Boolean = true,
): List<String> =
    buildList {
        // Keep these labels, their order and their conditions in step with homeNavigationItems.
        // Unlike that function, showPrescription defaults to true here.
        add("问诊")
        add("望诊")
        if (showPrescription) add("方剂")
        if (showReport) add("报告")
        add("设置")
    }

private fun homeNavigationItems(
    showReport: Boolean,
    showPrescription: Boolean,
    onInquiryClick: () -> Unit,
    onDiagnosisClick: () -> Unit,
    onPrescriptionClick: () -> Unit,
    onPersonalReportsClick: () -> Unit,
    onSettingsClick: () -> Unit,
): List<HomeNavigationItem> =
    buildList {
        // The third argument is a fixed slot per tab, not the list position. With prescription
        // hidden, settings still carries 4 while sitting third in the list.
        add(HomeNavigationItem("问诊", MedicalNavIcon.INQUIRY, 0, onInquiryClick))
        add(HomeNavigationItem("望诊", MedicalNavIcon.DIAGNOSIS, 1, onDiagnosisClick))
        if (showPrescription) {
            add(HomeNavigationItem("方剂", MedicalNavIcon.PRESCRIPTION, 2, onPrescriptionClick))
        }
        if (showReport) {
            add(HomeNavigationItem("报告", MedicalNavIcon.REPORT, 3, onPersonalReportsClick))
        }
        add(HomeNavigationItem("设置", MedicalNavIcon.SETTINGS, 4, onSettingsClick))
    }

@Composable
private fun NavigationItem(
    modifier: Modifier,
    itemWidth: Dp,
    label: String,
    dpAt: (Float) -> Dp,
    altDpAt: (Float) -> Dp,
    textScale: Float,
    navIcon: MedicalNavIcon,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val iconSize = dpAt(54f)
    val iconTop = dpAt(21f)
    val labelGap = 7f * textScale
    val labelTop = navigationLabelTop(
        iconTop = iconTop.value,
        iconSize = iconSize.value,
        gap = labelGap,
    ).dp
    val weight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    Box(
        modifier
            .size(itemWidth, dpAt(127f))
            .selectable(
                selected = selected,
                role = Role.Tab,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        NavigationIcon(
            icon = navIcon,
            modifier = Modifier
                .offset(x = (itemWidth - iconSize) / 2f, y = iconTop)
                .size(iconSize)
                .alpha(if (selected) 1f else 0.78f),
        )
        // The label starts at the item's left edge and is centred across the full itemWidth. It is
        // held to one unwrapped line.
        Text(
            label,
            Modifier
                .offset(x = 0.dp, y = labelTop)
                .size(itemWidth, dpAt(36f)),
            color = NavigationInk,
            fontSize = (20f * textScale).sp,
            fontWeight = weight,
            textAlign = TextAlign.Center,
            lineHeight = (28f * textScale).sp,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

@Composable
private fun NavigationIcon(icon: MedicalNavIcon, modifier: Modifier = Modifier) {
    when (icon) {
        // HOME has a branch even though homeNavigationItems never creates a HOME item.
        MedicalNavIcon.HOME -> HomeOutlineIcon(modifier)
        MedicalNavIcon.INQUIRY -> InquiryWaveIcon(modifier)
        MedicalNavIcon.DIAGNOSIS -> DiagnosisHeartIcon(modifier)
        MedicalNavIcon.PRESCRIPTION -> PrescriptionBooksIcon(modifier)
        MedicalNavIcon.REPORT -> ReportScrollIcon(modifier)
        MedicalNavIcon.SETTINGS -> SettingsGearIcon(modifier)
    }
}

// Two outlined books side by side; the right one carries two short marks near its top.
@Composable
private fun PrescriptionBooksIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = Stroke(
            width = size.minDimension * 0.05f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        val left = this.size.width * 0.16f
        val top = this.size.height * 0.14f
        val bookWidth = this.size.width * 0.27f
        val bookHeight = this.size.height * 0.72f
        // The left book spans x 0.16–0.43 and the right spans 0.49–0.84. Both bottoms land at 0.86
        // of the height (0.14 + 0.72 and 0.10 + 0.76), so the right book stands taller on a shared
        // baseline.
        drawRect(NavigationInk, Offset(left, top), Size(bookWidth, bookHeight), style = stroke)
        drawRect(
            NavigationInk,
            Offset(this.size.width * 0.49f, this.size.height * 0.10f),
            Size(this.size.width * 0.35f, this.size.height * 0.76f),
            style = stroke,
        )
        drawLine(
            NavigationInk,
            Offset(this.size.width * 0.58f, this.size.height * 0.26f),
            Offset(this.size.width * 0.58f, this.size.height * 0.38f),
            strokeWidth = stroke.width,
        )
        drawLine(
            NavigationInk,
            Offset(this.size.width * 0.74f, this.size.height * 0.26f),
            Offset(this.size.width * 0.74f, this.size.height * 0.38f),
            strokeWidth = stroke.width,
        )
    }
}
