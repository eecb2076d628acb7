/*
 * Shows the user's saved diagnosis reports grouped by date and opens a chosen report in a
 * full-screen image viewer. PersonalReportsScreen loads the reports from a repository on the IO
 * dispatcher, holds the list, the load failure flag and the selected report as state, and passes
 * the groups built from the list to PersonalReportsContent. That composable picks a single
 * scrolling list when the screen is taller than it is wide and a two-column today/history layout
 * otherwise. Both layouts size everything from fixed design dimensions: an x function for
 * horizontal sizes, a y function for vertical sizes, and the smaller of the two factors for text.
 */
package cn.cydania.medical.ui.reports

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cydania.medical.ui.MedicalTopAppBar
import cn.cydania.medical.ui.medicalScreenInsets
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ReportMuted colours the status message, the empty-column placeholders and each card's timestamp,
 * so changing it restyles all three together.
 */
private val ReportPageBackground = Color(0xFFF8F3E8)
private val ReportHeaderGold = Color(0xFFE8B473)
private val ReportAccent = Color(0xFF984800)
private val ReportCardBackground = Color(0xFFFFFEF7)
private val ReportCardBorder = Color(0xFFF2B97A)
private val ReportMuted = Color(0xFFC9AA89)
private val ReportInk = Color(0xFF1A2625)
/**
 * DateTimeFormatter is immutable, so one shared instance serves every card; the month and day are
 * not zero-padded, and the hours use a 24-hour clock.
 */
private val REPORT_TIME_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-M-d HH:mm:ss")

@Composable
fun PersonalReportsScreen(
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit,
    onInquiryClick: () -> Unit = {},
    onDiagnosisClick: () -> Unit = {},
    onSettingsClick: () -> Unit,
    modifier: Modifier = Modifier,
    repository: PersonalReportRepository? = null,
) {
    val context = LocalContext.current
    // Keyed on both context and repository, so the MediaStore-backed fallback is rebuilt only when
    // one of them changes; an injected repository (for example in tests) always wins over the
    // fallback.
    val effectiveRepository = remember(context, repository) {
        repository ?: MediaStorePersonalReportRepository(context.contentResolver)
    }
    // Null means "not loaded yet" and stays distinct from an empty list, which the status message
    // below depends on.
    var reports by remember { mutableStateOf<List<PersonalReport>?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    var selectedReport by remember { mutableStateOf<PersonalReport?>(null) }
    // Runs once per effective repository; the load leaves the main thread, and the state writes
    // happen back in the effect's own context after withContext returns.
    LaunchedEffect(effectiveRepository) {
        val result = withContext(Dispatchers.IO) {
            loadPersonalReportsResult(effectiveRepository)
        }
        // A failed load still sets reports to an empty list, so only loadFailed tells a failure
        // apart from "no reports".
        reports = result.getOrDefault(emptyList())
        loadFailed = result.isFailure
    }
    // While a report is selected, the viewer replaces the whole list and the early return skips
    // composing it. BackHandler makes system back close the viewer instead of leaving the screen;
    // because this composable stays in composition, the loaded list and state survive the round
    // trip.
    selectedReport?.let { report ->
        BackHandler { selectedReport = null }
        PersonalReportImageViewer(
            report = report,
            onClose = { selectedReport = null },
            modifier = modifier,
        )
        return
    }
    // Groups are recomputed from the current list on every recomposition; before the load
    // finishes, orEmpty feeds an empty list.
    val groups = groupPersonalReports(reports.orEmpty())
    // Read at composition time in the system zone; a new value also resets the expanded dates
    // below, because they are remembered with today as a key.
    val today = LocalDate.now()
    // The order of the branches matters: loading is checked first (reports is null), then failure,
    // and only then emptiness. Checking emptiness before failure would show the "no reports" text
    // after a failed load, because failure also leaves an empty list.
    val status = when {
        reports == null -> "正在加载报告…"
        loadFailed -> "报告加载失败"
        reports.orEmpty().isEmpty() -> "暂无诊断报告"
        else -> null
    }
    PersonalReportsContent(
        groups = groups,
        today = today,
        onBackClick = onBackClick,
        onHomeClick = onHomeClick,
        onInquiryClick = onInquiryClick,
        onDiagnosisClick = onDiagnosisClick,
        onSettingsClick = onSettingsClick,
        onOpenReport = { selectedReport = it },
        modifier = modifier,
        statusMessage = status,
    )
}

@Composable
fun PersonalReportsContent(
    groups: List<PersonalReportGroup>,
    today: LocalDate,
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit,
    onInquiryClick: () -> Unit = {},
    onDiagnosisClick: () -> Unit = {},
    onSettingsClick: () -> Unit,
    onOpenReport: (PersonalReport) -> Unit,
    modifier: Modifier = Modifier,
    statusMessage: String? = null,
) {
    // Remembered with groups and today as keys, so the user's expand and collapse choices reset to
    // defaultExpandedReportDates whenever either input changes.
    var expandedDates by remember(groups, today) {
        mutableStateOf(defaultExpandedReportDates(groups, today))
    }
    Box(modifier.fillMaxSize().background(ReportPageBackground)) {
        BoxWithConstraints(Modifier.fillMaxSize().medicalScreenInsets()) {
            // A square viewport falls through to the portrait layout, because only a strictly
            // wider viewport counts as landscape.
            if (maxWidth > maxHeight) {
                LandscapePersonalReportsContent(
                    groups = groups,
                    today = today,
                    expandedDates = expandedDates,
                    onToggleDate = { date ->
                        expandedDates = if (date in expandedDates) expandedDates - date else expandedDates + date
                    },
                    onBackClick = onBackClick,
                    onHomeClick = onHomeClick,
                    onInquiryClick = onInquiryClick,
                    onDiagnosisClick = onDiagnosisClick,
                    onSettingsClick = onSettingsClick,
                    onOpenReport = onOpenReport,
                    statusMessage = statusMessage,
                    viewportWidth = maxWidth,
                    viewportHeight = maxHeight,
                )
            } else {
                // Scale factors against the 750 x 1624 portrait design.
                val sx = maxWidth.value / 750f
                // Worked example: a 375 x 812 dp viewport gives sx = 0.5 and sy = 0.5, so x(32f)
                // is 16 dp and the 26-unit gap becomes 13 dp.
                val sy = maxHeight.value / 1624f
                // Text uses the smaller factor so that font sizes never outgrow the axis with less
                // room.
                val s = minOf(sx, sy)
                fun x(v: Float): Dp = (v * sx).dp
                fun y(v: Float): Dp = (v * sy).dp
                // 64 dp is kept for the top bar; the clamp keeps the height at zero rather than
                // negative on very short viewports.
                val contentHeight = (maxHeight - 64.dp).coerceAtLeast(0.dp)

                Box(Modifier.fillMaxSize().testTag("personal_reports_screen")) {
                    PersonalReportsHeader(onBackClick, ::x, ::y, s)
                    // The status text replaces the list only when there are no groups; whenever
                    // groups exist, the list is drawn.
                    if (statusMessage != null && groups.isEmpty()) {
                        Text(
                            statusMessage,
                            Modifier.align(Alignment.Center),
                            color = ReportMuted,
                            fontSize = (28f * s).sp,
                        )
                    } else {
                        // The list sits under the 64 dp bar, and its width x(750f) equals the full
                        // viewport width.
                        LazyColumn(
                            Modifier.offset(y = 64.dp).size(width = x(750f), height = contentHeight),
                            contentPadding = PaddingValues(x(32f), y(32f), x(32f), y(32f)),
                            verticalArrangement = Arrangement.spacedBy(y(26f)),
                        ) {
                            // Each group adds one header item keyed by its date. LazyColumn
                            // requires unique keys, so two groups with the same date would clash.
                            groups.forEach { group ->
                                item(key = "header_${group.date}") {
                                    ReportDateHeader(
                                        date = group.date,
                                        today = today,
                                        expanded = group.date in expandedDates,
                                        onToggle = {
                                            if (group.date != today) {
                                                // Toggles membership in the set: a collapsed date is
                                                // added and an expanded one is removed.
                                                expandedDates = if (group.date in expandedDates) expandedDates - group.date else expandedDates + group.date
                                            }
                                        },
                                        x = ::x,
                                        y = ::y,
                                        textScale = s,
                                    )
                                }
                                // A collapsed group adds no card items at all, so only its header
                                // takes up space.
                                if (group.date in expandedDates) {
                                    // Card keys come from PersonalReportContentUri, so two reports
                                    // with the same key would break LazyColumn's unique-key rule.
                                    items(group.reports, key = PersonalReportContentUri) { report ->
                                        ReportCard(
                                            report = report,
                                            onClick = { onOpenReport(report) },
                                            x = ::x,
                                            y = ::y,
                                            textScale = s,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LandscapePersonalReportsContent(
    groups: List<PersonalReportGroup>,
    today: LocalDate,
    expandedDates: Set<LocalDate>,
    onToggleDate: (LocalDate) -> Unit,
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit,
    onInquiryClick: () -> Unit,
    onDiagnosisClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onOpenReport: (PersonalReport) -> Unit,
    statusMessage: String?,
    viewportWidth: Dp,
    viewportHeight: Dp,
) {
    // The today column reads columns.today, which may be null, and the history column reads
    // columns.history.
    val columns = splitPersonalReportColumns(groups, today)
    // The landscape design is 1920 x 1203 units; at a 960 x 601.5 dp viewport both factors are
    // 0.5, and so is the text scale.
    val scale = minOf(viewportWidth.value / 1920f, viewportHeight.value / 1203f)
    val sx = viewportWidth.value / 1920f
    val sy = viewportHeight.value / 1203f
    fun x(value: Float): Dp = (value * sx).dp
    fun y(value: Float): Dp = (value * sy).dp
    // Each column keeps its own scroll state, so scrolling one column leaves the other where it
    // was.
    val todayListState = rememberLazyListState()
    val historyListState = rememberLazyListState()
    // The landscape bar takes 48 dp instead of the 64 dp reserved in portrait.
    val contentHeight = (viewportHeight - 48.dp).coerceAtLeast(0.dp)

    Box(Modifier.fillMaxSize().testTag("personal_reports_landscape")) {
        PersonalReportsHeader(onBackClick, ::x, ::y, scale)
        if (statusMessage != null && groups.isEmpty()) {
            Text(
                statusMessage,
                Modifier.align(Alignment.Center),
                color = ReportMuted,
                fontSize = (28f * scale).sp,
            )
        } else {
            // The 269-unit margins on both sides leave 1382 design units for the two weighted
            // columns and the 10-unit gap between them.
            Row(
                Modifier
                    .offset(y = 48.dp)
                    .size(width = viewportWidth, height = contentHeight)
                    .padding(start = x(269f), end = x(269f)),
                horizontalArrangement = Arrangement.spacedBy(x(10f)),
                verticalAlignment = Alignment.Top,
            ) {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag("today_reports_column"),
                    state = todayListState,
                    contentPadding = PaddingValues(top = y(32f), bottom = y(32f)),
                    verticalArrangement = Arrangement.spacedBy(y(26f)),
                ) {
                    item(key = "today_header") {
                        // Passing today as both the date and today gives the fixed today title and
                        // no toggle, so the no-op callback is never offered to the user.
                        ReportDateHeader(today, today, true, {}, ::x, ::y, scale)
                    }
                    // A missing today group and an empty one both lead to the placeholder item.
                    val todayReports = columns.today?.reports.orEmpty()
                    if (todayReports.isEmpty()) {
                        item(key = "empty_today") {
                            Text(
                                "今日暂无报告",
                                Modifier.padding(horizontal = x(18f), vertical = y(24f)),
                                color = ReportMuted,
                                fontSize = (26f * scale).sp,
                            )
                        }
                    } else {
                        items(todayReports, key = PersonalReportContentUri) { report ->
                            ReportCard(
                                report = report,
                                onClick = { onOpenReport(report) },
                                x = ::x, y = ::y, textScale = scale,
                            )
                        }
                    }
                }
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag("history_reports_column"),
                    state = historyListState,
                    contentPadding = PaddingValues(top = y(32f), bottom = y(32f)),
                    verticalArrangement = Arrangement.spacedBy(y(26f)),
                ) {
                    // When history is empty, a single item holds both the section title and the
                    // placeholder text.
                    if (columns.history.isEmpty()) {
                        item(key = "empty_history") {
                            ReportSectionTitle("历史报告", ::x, ::y, scale)
                            Text(
                                "暂无历史报告",
                                Modifier.padding(horizontal = x(18f), vertical = y(24f)),
                                color = ReportMuted,
                                fontSize = (26f * scale).sp,
                            )
                        }
                    } else {
                        columns.history.forEach { group ->
                            item(key = "header_${group.date}") {
                                ReportDateHeader(
                                    date = group.date,
                                    today = today,
                                    expanded = group.date in expandedDates,
                                    onToggle = { onToggleDate(group.date) },
                                    x = ::x, y = ::y, textScale = scale,
                                )
                            }
                            if (group.date in expandedDates) {
                                items(group.reports, key = PersonalReportContentUri) { report ->
                                    ReportCard(
                                        report = report,
                                        onClick = { onOpenReport(report) },
                                        x = ::x, y = ::y, textScale = scale,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}

@Composable
private fun ReportSectionTitle(title: String, x: (Float) -> Dp, y: (Float) -> Dp, textScale: Float) {
    // Same height and fill as the date header, but with 8-unit corners instead of 10.
    Box(Modifier.fillMaxWidth().height(y(54f)).clip(RoundedCornerShape(x(8f))).background(Color(0xFFFEEDD1)), contentAlignment = Alignment.CenterStart) {
        Text(title, Modifier.padding(start = x(18f)), color = ReportAccent, fontSize = (26f * textScale).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PersonalReportsHeader(
    onBackClick: () -> Unit,
    x: (Float) -> Dp,
    y: (Float) -> Dp,
    textScale: Float,
    title: String = "个人报告",
    backDescription: String = "返回首页",
    modifier: Modifier = Modifier,
    centerTitle: Boolean = false,
    useBunnerBranding: Boolean = false,
) {
    // Only the title, back description, centring and back callback reach the app bar.
    MedicalTopAppBar(
        modifier = modifier,
        title = title,
        backDescription = backDescription,
        onBackClick = onBackClick,
        centerTitle = centerTitle,
    )
}

@Composable
private fun ReportDateHeader(
    date: LocalDate,
    today: LocalDate,
    expanded: Boolean,
    onToggle: () -> Unit,
    x: (Float) -> Dp,
    y: (Float) -> Dp,
    textScale: Float,
) {
    Row(
        Modifier.fillMaxWidth().height(y(54f)).clip(RoundedCornerShape(x(10f))).background(Color(0xFFFEEDD1)).testTag("report_group_$date"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Today gets a fixed label; every other date appears in LocalDate's ISO form,
        // year-month-day with zero padding.
        val title = if (date == today) "今日报告" else date.toString()
        Text(title, Modifier.padding(start = x(18f)), color = ReportAccent, fontSize = (26f * textScale).sp, fontWeight = FontWeight.Bold)
        Box(Modifier.weight(1f))
        // Only past or other dates get a 72 x 54 unit tap target. Its accessibility label joins
        // the collapse or expand word with the date, and the arrow glyph changes with the expanded
        // state.
        if (date != today) {
            Box(
                Modifier.size(width = x(72f), height = y(54f))
                    .clickable(role = Role.Button, onClick = onToggle)
                    .semantics { contentDescription = (if (expanded) "收起" else "展开") + date }
                    .testTag("report_group_toggle_$date"),
                contentAlignment = Alignment.Center,
            ) { Text(if (expanded) "⌄" else "›", color = ReportAccent, fontSize = (40f * textScale).sp, modifier = Modifier.offset(y = -y(3f))) }
        }
    }
}

@Composable
fun ReportCard(
    report: PersonalReport,
    onClick: () -> Unit,
    x: (Float) -> Dp,
    y: (Float) -> Dp,
    textScale: Float,
) {
    // Clipping comes before the background and click so that both follow the rounded shape. The
    // padding comes after clickable, so the whole card, padding included, responds to taps. The
    // test tag uses the raw display name, file extension included.
    Row(
        Modifier.fillMaxWidth().height(y(106f)).clip(RoundedCornerShape(x(15f)))
            .background(ReportCardBackground).border(1.dp, ReportCardBorder, RoundedCornerShape(x(15f)))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = x(24f))
            .testTag("report_item_${report.displayName}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            report.displayName.removeSuffix(".webp"),
            Modifier.weight(1f),
            color = ReportAccent,
            fontSize = (28f * textScale).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // maxLines keeps the timestamp on one line; it has no weight, so the name takes whatever
        // width the timestamp leaves.
        Text(report.modifiedDisplayTime(), color = ReportMuted, fontSize = (22f * textScale).sp, maxLines = 1)
    }
}


/**
 * Converts a design value into Dp by multiplying it by the given factor: scaleX(0.5f, 32f) is 16
 * dp. The three functions that follow apply the same formula.
 */
internal fun scaleX(horizontalScale: Float, value: Float): Dp = (value * horizontalScale).dp
internal fun scaleY(verticalScale: Float, value: Float): Dp = (value * verticalScale).dp
internal fun landscapeScaleX(horizontalScale: Float, landscapeValue: Float): Dp = (landscapeValue * horizontalScale).dp
internal fun landscapeScaleY(verticalScale: Float, landscapeValue: Float): Dp = (landscapeValue * verticalScale).dp

/**
 * The epoch seconds are read as an Instant, moved into the device's current time zone and
 * formatted with REPORT_TIME_FORMAT, so the same report can show a different time on a device set
 * to another zone.
 */
private fun PersonalReport.modifiedDisplayTime(): String = Instant.ofEpochSecond(modifiedAtEpochSeconds)
    .atZone(ZoneId.systemDefault()).format(REPORT_TIME_FORMAT)
