/*
 * Tests the inquiry speech path in three parts. StreamingSpeechCoordinator turns growing reply
 * snapshots into begin, append and finish commands. CosyVoiceInquiryTtsPlayer sends those
 * sentences to a CosyVoice streaming service and writes the PCM it gets back to an AudioTrack. The
 * CosyVoice and Qwen ASR clients must let a caller's timeout cancel a stream waiting on an empty
 * channel. The player test wraps the real service by delegation to record what goes in and what
 * comes out, then pumps the main looper until the stream ends, an error arrives or 20 seconds
 * pass.
 */
package cn.cydania.medical.ui.inquiry

import cn.cydania.medical.BuildConfig
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InquirySpeechTest {
    @Test
    fun coordinatorHandsWholeSentencesToThePlayer() {
        val coordinator = StreamingSpeechCoordinator()
        val pieces = listOf("您好，我", "是助手。请问哪里", "不舒服？稍后", "再说")
        // Each update carries the whole text so far, and only the last snapshot is marked as no
        // longer streaming.
        val commands = pieces.indices.flatMap { i ->
            val text = pieces.take(i + 1).joinToString("")
            coordinator.update(SpeechStreamSnapshot("a", text, isStreaming = i < pieces.lastIndex, failed = false))
        }
        // Text is held back until a sentence end; commas do not count. "您好，我" only yields Begin.
        // The 。 in the second piece releases "您好，我是助手。", the ？ releases the next sentence, and the
        // unfinished "稍后再说" is flushed when streaming stops, just before Finish.
        assertEquals(
            listOf(
                SpeechStreamCommand.Begin,
                SpeechStreamCommand.Append("您好，我是助手。"),
                SpeechStreamCommand.Append("请问哪里不舒服？"),
                SpeechStreamCommand.Append("稍后再说"),
                SpeechStreamCommand.Finish,
            ),
            commands,
        )
    }

    // Against the DashScope stand-in in stubs/.
    @Test
    fun cosyVoicePlayerSendsSentencesAndWritesReturnedPcmToItsAudioTrack() {
        val real = cosyVoiceService()
        val sent = mutableListOf<CosyVoiceStreamInput>()
        var received = 0
        var finished = false
        // Delegates everything to the real service but overrides stream, copying each input item
        // into sent and counting the audio bytes before passing them on.
        val recording = object : CosyVoiceStreamingService by real {
            override suspend fun stream(
                input: ReceiveChannel<CosyVoiceStreamInput>,
                onAudio: suspend (ByteArray) -> Unit,
            ) = coroutineScope {
                // produce forwards the input item by item inside this coroutineScope and closes
                // its copy once the input is exhausted, so the real stream sees the end of input.
                val copy = produce { for (item in input) send(item.also(sent::add)) }
                real.stream(copy) { pcm -> received += pcm.size; onAudio(pcm) }
                // Set only after the real stream returns normally, which ends the wait loop below.
                finished = true
            }
        }
        var written = 0
        // Totals the bytes the player writes to its AudioTrack, for comparison with the bytes
        // received.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data.size }
        val errors = mutableListOf<String>()
        val player = CosyVoiceInquiryTtsPlayer(recording, onError = { errors += it })
        player.beginStreaming()
        player.appendStreaming("您好。")
        player.appendStreaming("请问哪里不舒服？")
        player.finishStreaming()
        val deadline = System.currentTimeMillis() + 20_000
        // The main looper is idled on each pass so work posted to it can run. The loop stops on
        // completion, on the first error, or at the deadline.
        while (!finished && errors.isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        player.shutdown()
        assertEquals(emptyList<String>(), errors)
        assertEquals(
            listOf(CosyVoiceStreamInput.Text("您好。"), CosyVoiceStreamInput.Text("请问哪里不舒服？"), CosyVoiceStreamInput.Finish),
            sent,
        )
        // Demands more than 24,000 bytes of PCM for the two sentences, and every received byte
        // must reach the AudioTrack.
        assertTrue("received $received", received > 24_000)
        assertEquals(received, written)
    }

    // Against the DashScope stand-in: a stream stopped while it waits for input or audio ends
    // with the caller's cancellation, not a connection error.
    @Test
    fun cancellingCosyVoiceOrQwenStreamPassesTheCancellationThrough() {
        val cosyVoice = cosyVoiceService()
        val qwen = KtorQwenAsrStreamingService(apiKey = BuildConfig.DASHSCOPE_API_KEY, model = BuildConfig.QWEN_ASR_MODEL)
        assertThrows(TimeoutCancellationException::class.java) {
            // A channel that is never sent to or closed leaves the stream waiting, so the 2-second
            // timeout must surface as TimeoutCancellationException and not as another error.
            runBlocking { withTimeout(2_000) { cosyVoice.stream(Channel()) {} } }
        }
        assertThrows(TimeoutCancellationException::class.java) {
            runBlocking { withTimeout(2_000) { qwen.recognize(Channel()) {} } }
        }
        // Both clients are built here, outside any player, so the test closes them itself.
        cosyVoice.close()
        qwen.close()
    }

    // As the player builds it by default.
    private fun cosyVoiceService() = KtorCosyVoiceStreamingService(
        apiKey = BuildConfig.DASHSCOPE_API_KEY,
        voice = BuildConfig.COSYVOICE_VOICE,
        model = BuildConfig.COSYVOICE_MODEL,
    )
}
