/*
 * Runs the prescription lookup screen. PrescriptionRoute connects the view model's state, a speech
 * recognizer picked from the stored speech setting and a microphone permission request to the
 * stateless PrescriptionScreen. PrescriptionScreen shows queries and their results as a chat-like
 * list above a shared composer, and scrolls to the last item whenever the item count or history
 * changes. While the text field is unfocused, holding the space bar on the root column starts
 * voice input through SpacePttController and releasing it stops input. Dragging past the end of
 * the list expands the newest collapsed entry that has more than one result.
 */
package cn.cydania.medical.ui.prescription

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import cn.cydania.medical.R
import cn.cydania.medical.data.DevicePreferences
import cn.cydania.medical.ui.MedicalTopAppBar
import cn.cydania.medical.ui.inquiry.AndroidInquirySpeechRecognizer
import cn.cydania.medical.ui.inquiry.InquiryComposer
import cn.cydania.medical.ui.inquiry.InquirySpeechRecognizer
import cn.cydania.medical.ui.inquiry.speechRecognitionBackend
import cn.cydania.medical.ui.inquiry.InquirySpeechState
import cn.cydania.medical.ui.inquiry.InquiryUiState
import cn.cydania.medical.ui.inquiry.PttAction
import cn.cydania.medical.ui.inquiry.QwenInquirySpeechRecognizer
import cn.cydania.medical.ui.inquiry.SpacePttController
import cn.cydania.medical.ui.inquiry.SpeechRecognitionBackend
import cn.cydania.medical.ui.inquiry.SpeechRecognitionListener

@Composable
internal fun PrescriptionRoute(viewModel: PrescriptionViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val state: PrescriptionUiState by viewModel.state.collectAsState()
    // Remembered per context, so recomposition does not build a new preferences object or
    // resubscribe to its speech flow.
    val settings = remember(context) { DevicePreferences(context) }
    // Starts as null until the stored setting is emitted. Because speechService is a remember key
    // below, the recognizer is first built for null and rebuilt once the real value arrives.
    val speechService: String? by settings.speech.collectAsState(initial = null)

    // 按设置选择语音识别后端：QWEN 使用 QwenInquirySpeechRecognizer，否则使用系统原生识别。
    val speech: InquirySpeechRecognizer = remember(context, viewModel, speechService) {
        // Sends recognizer callbacks into the view model. Partial text replaces the draft, final
        // text goes to acceptRecognizedText, the listening flag switches between Listening and
        // Idle, and errors become an Error speech state.
        val listener = object : SpeechRecognitionListener {
            override fun onListeningChanged(listening: Boolean) {
                viewModel.updateSpeechState(
                    if (listening) InquirySpeechState.Listening else InquirySpeechState.Idle,
                )
            }

            override fun onPartialText(text: String) {
                viewModel.updateDraft(text)
            }

            override fun onFinalText(text: String) {
                viewModel.acceptRecognizedText(text)
            }

            override fun onError(message: String) {
                viewModel.updateSpeechState(InquirySpeechState.Error(message))
            }
        }
        // The when covers both backends with no else branch. Only the Android recognizer also
        // receives the raw setting string.
        when (speechRecognitionBackend(speechService)) {
            SpeechRecognitionBackend.ANDROID -> AndroidInquirySpeechRecognizer(
                context,
                listener,
                speechService,
            )
            SpeechRecognitionBackend.QWEN -> QwenInquirySpeechRecognizer(listener)
        }
    }
    // Handles the permission dialog's answer. A grant starts recognition at once, so the press
    // that asked for permission still starts listening. A denial only sets an error state, and
    // typed search keeps working.
    val onMicResult: (Boolean) -> Unit = { granted: Boolean ->
        if (granted) {
            speech.start()
        } else {
            viewModel.updateSpeechState(
                InquirySpeechState.Error("未授予录音权限，仍可使用文字查询"),
            )
        }
    }
    val microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean> =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = onMicResult,
        )
    // Checks RECORD_AUDIO on every voice start and opens the permission request only when it is
    // missing.
    fun startVoice() {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            speech.start()
        } else {
            microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // 识别器被替换或离开界面时释放。
    PrescriptionRecognizerDisposeEffect(speech)
    // 系统返回统一交给 onBack 处理。
    BackHandler(onBack = onBack)
    // onVoiceEnd is a bound reference to the current recognizer. When a settings change replaces
    // the recognizer, this runs again and passes the new instance's finish.
    PrescriptionScreen(
        state = state,
        onBack = onBack,
        onDraftChange = viewModel::updateDraft,
        onSearch = viewModel::searchDraft,
        onShowAll = viewModel::showAll,
        onVoiceStart = ::startVoice,
        onVoiceEnd = speech::finish,
    )
}

@Composable
internal fun PrescriptionScreen(
    state: PrescriptionUiState,
    onBack: () -> Unit,
    onDraftChange: (String) -> Unit,
    onSearch: () -> Unit,
    onShowAll: (Int) -> Unit,
    onVoiceStart: () -> Unit,
    onVoiceEnd: () -> Unit,
) {
    // Set from the composer's text-field focus callback. While true, the space bar types into the
    // field instead of triggering push-to-talk.
    var inputFocused: Boolean by remember { mutableStateOf(false) }
    val pttFocusRequester = remember { FocusRequester() }
    val spacePttController = remember { SpacePttController() }
    // Runs on first composition, because inputFocused starts false, and again each time the text
    // field loses focus. It moves focus back to the root column so its preview key handler
    // receives space-bar events.
    LaunchedEffect(inputFocused) {
        if (!inputFocused) {
            pttFocusRequester.requestFocus()
        }
    }
    val listState = rememberLazyListState()
    val listIsDragged by
        listState.interactionSource.collectIsDraggedAsState()

    // 与下方 LazyColumn 的条目数保持一致，用于自动滚动到最后一项。
    val greetingCount = 1
    val disclaimerCount = if (state.history.isEmpty() && !state.hasSearched) 1 else 0
    // Must count exactly the items the LazyColumn below emits: greeting, empty-history
    // disclaimer, per entry one query bubble plus its visible results, loading, error. For
    // example, two entries showing 3 and 1 results, idle and without error, give 1 + 0 + (3 + 1) +
    // (1 + 1) = 7.
    val queryItemCount = greetingCount + disclaimerCount +
        state.history.sumOf { it.visibleResults.size + 1 } +
        (if (state.loading) 1 else 0) +
        (if (state.errorMessage != null) 1 else 0)
    // The "no results" card appears only after a completed search, meaning not loading and with no
    // error, whose latest entry has an empty results list. With empty history, lastOrNull() is
    // null, so the comparison is false and the count is 0.
    val emptyResultsCount = if (
        state.hasSearched && !state.loading && state.errorMessage == null &&
        state.history.lastOrNull()?.results?.isEmpty() == true
    ) 1 else 0
    val totalItemCount = queryItemCount + emptyResultsCount
    // Keyed on history as well as the count, so a history change that keeps the same count still
    // scrolls. With 7 items it scrolls to index 6.
    LaunchedEffect(totalItemCount, state.history) {
        if (totalItemCount > 0) {
            listState.animateScrollToItem(totalItemCount - 1)
        }
    }

    // 列表已到底部且用户仍在拖动时，展开最近一条未展开且有多条结果的查询。
    val canScrollDown = listState.canScrollForward
    // Restarts when a drag starts or ends, when the list reaches or leaves its end, or when
    // history changes. canScrollForward is read again inside so the check uses the current
    // position. For unexpanded result counts [3, 1] followed by an expanded entry of 2,
    // indexOfLast picks index 0.
    LaunchedEffect(listIsDragged, canScrollDown, state.history) {
        if (listIsDragged && !listState.canScrollForward) {
            val entryIndex = state.history.indexOfLast {
                it.results.size > 1 && !it.expanded
            }
            if (entryIndex >= 0) {
                onShowAll(entryIndex)
            }
        }
    }

    // Rebuilt when state or the callbacks change, so the handler sees the current loading flag.
    // inputFocused is read through its State delegate, so the handler always gets the latest
    // value.
    val onSpaceKey = remember(state, spacePttController, onVoiceStart, onVoiceEnd) {
        fun(event: KeyEvent): Boolean {
            var consumed: Boolean = false
            if (event.key == Key.Spacebar) {
                if (event.type == KeyEventType.KeyDown) {
                    // Key-down is ignored while loading or typing. Otherwise it is consumed even
                    // when the controller returns no START, so repeated key-downs from a held key
                    // do not reach other handlers.
                    if (!state.loading && !inputFocused) {
                        if (spacePttController.onSpaceDown(true, false) == PttAction.START) {
                            onVoiceStart()
                        }
                        consumed = true
                    }
                } else if (event.type == KeyEventType.KeyUp) {
                    // Key-up is consumed only when the controller reports STOP. Any other release
                    // passes on to the rest of the hierarchy.
                    if (spacePttController.onSpaceUp() == PttAction.STOP) {
                        onVoiceEnd()
                        consumed = true
                    }
                }
            }
            return consumed
        }
    }

    // focusRequester and onPreviewKeyEvent come before focusable, so the column itself can take
    // focus. As a parent, it also sees key events before any focused child does.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(pttFocusRequester)
            .onPreviewKeyEvent(onSpaceKey)
            .focusable()
            .background(PrescriptionBackground),
    ) {
        MedicalTopAppBar("中药方剂数据库", onBack)
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The greeting, disclaimer, loading and no-results items reuse shared content lambdas
            // from PrescriptionScreenSingletons.
            item(content = PrescriptionScreenSingletons.greetingItem)
            if (state.history.isEmpty() && !state.hasSearched) {
                item(content = PrescriptionScreenSingletons.disclaimerItem)
            }
            // 每条已发起的查询：先展示提问气泡，再展示它的检索结果。
            state.history.forEachIndexed { entryIndex, entry ->
                item(key = "query-$entryIndex") {
                    PrescriptionQueryBubble(query = entry.query)
                }
                // The key lambda receives each result's index within its entry and combines it
                // with the entry index, so keys stay unique across all entries.
                prescriptionResultItems(entry, entryIndex, { resultIndex, _ -> "result-$entryIndex-$resultIndex" }, onShowAll)
            }
            if (state.loading) {
                item(content = PrescriptionScreenSingletons.loadingItem)
            }
            // The error card has no key. Its colour is passed to StatusCard, so it differs from
            // the default text ink.
            state.errorMessage?.let { message ->
                item {
                    StatusCard(message, Color(0xFF9B3D2A))
                }
            }
            if (emptyResultsCount > 0) {
                item(content = PrescriptionScreenSingletons.noResultsItem)
            }
        }
        // Reuses the inquiry composer with the fixed session id "prescription". Prescription
        // loading maps to isStreaming, which ties the composer's send and voice behaviour to the
        // search in progress.
        InquiryComposer(
            state = InquiryUiState(
                sessionId = "prescription",
                draft = state.draft,
                isStreaming = state.loading,
                speechState = state.speechState,
            ),
            onDraftChange = onDraftChange,
            onSearch = onSearch,
            onVoiceStart = onVoiceStart,
            onVoiceEnd = onVoiceEnd,
            onInputFocusChanged = { inputFocused = it },
        )
    }
}

@Composable
private fun PrescriptionQueryBubble(query: String) {
    // Arrangement.End pushes the user's query bubble to the right edge, the opposite side from the
    // assistant greeting.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = query,
            modifier = Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(PrescriptionGold)
                .padding(horizontal = 22.dp, vertical = 14.dp),
            color = Color.White,
            fontSize = 18.sp,
        )
    }
}

@Composable
internal fun PrescriptionGreeting() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.inquiry_assistant),
            contentDescription = null,
            modifier = Modifier.size(130.dp),
            contentScale = ContentScale.Fit,
        )
        // weight(1f) lets the greeting bubble fill the width left beside the 130dp assistant
        // image.
        Text(
            text = "嗨，我是小郎中，您想查询什么方剂？",
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(28.dp))
                .background(Color.White)
                .padding(20.dp),
            color = PrescriptionInk,
            fontSize = 20.sp,
            lineHeight = 30.sp,
        )
    }
}

/**
 * Shows one result's text. When showMore is true it adds a right-aligned button that calls
 * onShowAll to expand the entry's hidden results.
 */
@Composable
internal fun PrescriptionResultCard(
    text: String,
    showMore: Boolean,
    onShowAll: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFEEDFC6), RoundedCornerShape(24.dp))
            .padding(22.dp),
    ) {
        Text(
            text = text,
            color = PrescriptionInk,
            fontSize = 16.sp,
            lineHeight = 27.sp,
        )
        if (showMore) {
            TextButton(
                onClick = onShowAll,
                modifier = Modifier.align(Alignment.End),
                content = PrescriptionScreenSingletons.showAllLabel,
            )
        }
    }
}

/**
 * A full-width white card whose text colour comes from the caller, so one layout serves different
 * kinds of status message.
 */
@Composable
internal fun StatusCard(message: String, color: Color) {
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .padding(20.dp),
        color = color,
        fontSize = 16.sp,
    )
}

/**
 * The warm page background is used only in this file. Gold fills the query bubbles, and ink
 * colours the greeting and result text.
 */
private val PrescriptionBackground = Color(0xFFF8F3E8)
internal val PrescriptionGold = Color(0xFFE39A45)
internal val PrescriptionInk = Color(0xFF1A2625)
