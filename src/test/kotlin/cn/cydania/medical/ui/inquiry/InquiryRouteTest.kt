/*
 * Drives the inquiry screen through InquiryRoute and a real InquiryViewModel: it types a question,
 * sends it, and waits for the reply that KtorInquiryService streams from the medical API. The
 * tests cover sentence-by-sentence reading through Robolectric's TextToSpeech shadow and copying
 * to the clipboard. They also cover a failed first reply followed by a retry that works, and voice
 * input from a shadowed AudioRecord with the qwen speech setting. show() builds a fresh view model
 * in each test, ask() and waitFor() are the shared steps, and the audio source is cleared after
 * every test.
 */
package cn.cydania.medical.ui.inquiry

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import cn.cydania.medical.BuildConfig
import cn.cydania.medical.data.DevicePreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

// Runs against the stand-ins in stubs/ (medical API and DashScope WebSocket).
@RunWith(RobolectricTestRunner::class)
class InquiryRouteTest {
    @get:Rule
    val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The AudioRecord source is set on the shadow class, not on an instance, so the tone set by
     * the voice test would otherwise reach later tests.
     */
    @After
    fun clearAudioSource() = ShadowAudioRecord.clearSource()

    /**
     * The retry test passes a lambda here, so InquiryService can be given as a function of the
     * request.
     */
    private fun show(service: InquiryService) =
        rule.setContent { InquiryRoute(viewModel = InquiryViewModel(service), onClose = {}) }

    /**
     * Polls for up to 20 seconds until at least one node matches, because the reply arrives
     * asynchronously.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun ask(question: String) {
        // onNode needs exactly one match, so the draft field must be the only node with a set-text
        // action.
        rule.onNode(hasSetTextAction()).performTextInput(question)
        rule.onNodeWithText("发送").performClick()
    }

    @Test
    fun sentQuestionShowsStreamedAnswerReadAloudByTheSentence() {
        // Marks Simplified Chinese as available in the shadow engine before the screen creates its
        // TextToSpeech instance.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        show(KtorInquiryService())
        // The system engine reports itself ready, as a device's would.
        rule.waitUntil(5_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Calling onInit with SUCCESS completes the engine setup that the screen waits for before
        // speaking.
        rule.runOnIdle { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        ask("失眠多梦怎么调理")
        // The copy button is taken as the sign that the answer has finished. The checks below rely
        // on the full text being present.
        waitFor(hasContentDescription("复制"))
        // The reply echoes the question and counts its characters. The question has 8 characters,
        // hence the count of 8 in the second line.
        val answer = "您的问题：失眠多梦怎么调理\n问题共 8 个字。"
        val bubble = rule.onNodeWithText(answer, substring = true).fetchSemanticsNode()
        val text = bubble.config[SemanticsProperties.Text].joinToString("")
        assertTrue(text, text.endsWith("以上由本地替代服务生成，请以医生意见为准。"))
        // Speech is handed over sentence by sentence, so the first two spoken items are the lines
        // split at the newline and at the 。, not the whole answer.
        assertEquals(listOf("您的问题：失眠多梦怎么调理", "问题共 8 个字。"), tts.spokenTextList.take(2))
        // The read-aloud button speaks the whole bubble text at once, trailing note included.
        rule.onNodeWithContentDescription("朗读").performClick()
        assertEquals(text, tts.lastSpokenText)
        rule.onNodeWithContentDescription("复制").performClick()
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(text, clip.toString())
    }

    @Test
    fun failedReplyShowsMessageAndRetrySendsAgain() {
        // The /missing suffix sends the first request to a path that the server answers with 404.
        val failing = KtorInquiryService(apiBaseUrl = BuildConfig.MEDICAL_API_BASE_URL + "/missing")
        var calls = 0
        // calls counts the requests. The first goes to the failing service and every later one to
        // a working service, so the retry must make calls reach 2.
        show { request -> (if (calls++ == 0) failing else KtorInquiryService()).stream(request) }
        ask("手脚冰凉")
        waitFor(hasText("问诊失败（HTTP 404）"))
        rule.onNodeWithText("重试").performClick()
        waitFor(hasText("您的问题：手脚冰凉", substring = true))
        assertEquals(2, calls)
    }

    @Test
    fun heldVoiceButtonFillsDraftAndSendsQwenTranscript() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone that delivers a tone in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleeps size/32 milliseconds per read, so a 3200-byte read takes 100 ms and the
                // data arrives over time, not all at once.
                Thread.sleep(size / 32L)
                // Fills 40-byte runs alternately with 0x10 and -0x10, a square wave, so the
                // recording is not silence.
                for (i in offset until offset + size) data[i] = if (i / 40 % 2 == 0) 0x10 else -0x10
                return size
            }
        })
        val preferences = DevicePreferences(context)
        preferences.saveSpeech("qwen")
        // Waits until DataStore really holds qwen, so the screen reads that engine when it starts.
        runBlocking { withTimeout(5_000) { preferences.speech.first { it == "qwen" } } }
        show(KtorInquiryService())
        // Only the press is sent, which holds the button down. Its label changes while it is held,
        // so the release goes to the node with the new label.
        rule.onNodeWithText("按住说话").performTouchInput { down(center) }
        // The transcript fills the draft field while the button is still held.
        waitFor(hasSetTextAction() and hasText("收到语音", substring = true))
        rule.onNodeWithText("松开结束").performTouchInput { up() }
        // Releasing sends the transcript as a question, so the reply echoes it back.
        waitFor(hasText("您的问题：收到语音", substring = true))
    }
}
