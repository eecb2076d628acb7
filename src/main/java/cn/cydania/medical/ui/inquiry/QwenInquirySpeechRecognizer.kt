/*
 * Records microphone audio into an unbounded channel while a volatile flag is set, while the
 * service reads that channel concurrently and sends back recognition events. Each event is folded
 * into a transcript and passed to the listener on the main thread. start launches one session at a
 * time. finish only clears the flag, so the recording loop ends and closes the channel, and the
 * service then delivers the final text. cancel stops the session with no final text. destroy also
 * tears down the scope and the service, and every later call is ignored.
 */
package cn.cydania.medical.ui.inquiry

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.speech.SpeechRecognizer
import cn.cydania.medical.BuildConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A negative read counts as an error only while recording is still wanted; for example, count -3
 * after finish has cleared the flag returns false and the loop just exits.
 */
internal fun shouldReportAudioReadError(
    count: Int,
    stillRecording: Boolean,
): Boolean = count < 0 && stillRecording

/**
 * Records 16 kHz mono PCM while the voice input is held and streams it to Qwen speech recognition.
 * Partial text goes to the listener as it arrives; the whole transcript follows once the task ends.
 */
internal class QwenInquirySpeechRecognizer(
    private val listener: SpeechRecognitionListener,
    private val service: QwenAsrStreamingService = KtorQwenAsrStreamingService(
        apiKey = BuildConfig.DASHSCOPE_API_KEY,
        model = BuildConfig.QWEN_ASR_MODEL,
    ),
) : InquirySpeechRecognizer {
    /**
     * SupervisorJob keeps one failed session from cancelling the scope, and IO suits the blocking
     * AudioRecord reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var session: Job? = null
    /**
     * Written by the public methods and read by the recording loop on an IO thread, hence
     * volatile.
     */
    @Volatile private var recording = false
    private var destroyed = false

    override fun start() {
        if (destroyed) return
        // Any earlier session is cancelled, so only one recorder and one service call run at a
        // time.
        session?.cancel()
        recording = true
        listener.onListeningChanged(true)
        session = scope.launch {
            val transcript = QwenTranscriptAccumulator()
            // Unlimited capacity means send never suspends, so the recorder keeps reading even
            // when the service falls behind.
            val audio = Channel<ByteArray>(Channel.UNLIMITED)
            try {
                // Waits for both the recording child and recognize; if either one fails, the other
                // is cancelled.
                coroutineScope {
                    launch { record(audio) }
                    // Sentence-end events commit their text, while partial events are shown after
                    // the committed text; for example, committed "Hi." with partial " there "
                    // gives "Hi.there".
                    service.recognize(audio) { event ->
                        val text = if (event.sentenceEnd) transcript.onFinal(event.text) else transcript.onPartial(event.text)
                        onMain { onPartialText(text) }
                    }
                }
                onMain {
                    onListeningChanged(false)
                    onFinalText(transcript.completedText())
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancel() or destroy() ends the session quietly, without an
                // error callback.
                throw error
            } catch (error: Exception) {
                recording = false
                // Service failures carry their own message; anything else comes from the microphone.
                val message = (error as? QwenAsrException)?.message
                    ?: inquiryRecognitionErrorMessage(SpeechRecognizer.ERROR_AUDIO)
                onMain {
                    onListeningChanged(false)
                    onError(message)
                }
            }
        }
    }

    // Recording stops; the audio already sent is still recognised and its text delivered.
    override fun finish() {
        // Does nothing unless recording is active.
        if (destroyed || !recording) return
        recording = false
        listener.onListeningChanged(false)
    }

    override fun cancel() {
        if (destroyed) return
        recording = false
        session?.cancel()
        session = null
        listener.onListeningChanged(false)
    }

    override fun destroy() {
        if (destroyed) return
        cancel()
        // Set after cancel(), because cancel() returns early once the recognizer is destroyed.
        destroyed = true
        scope.cancel()
        service.close()
    }

    /**
     * SAMPLE_RATE / 5 is 3200 bytes, which at 2 bytes per sample is 1600 samples, or 100 ms.
     */
    private suspend fun record(audio: SendChannel<ByteArray>) {
        // At least 100 ms of audio per read.
        val size = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            SAMPLE_RATE / 5,
        )
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            size,
        )
        try {
            recorder.startRecording()
            val buffer = ByteArray(size)
            // Ends when finish or cancel clears the flag, or when the session is cancelled.
            while (recording && currentCoroutineContext().isActive) {
                val count = recorder.read(buffer, 0, buffer.size)
                if (shouldReportAudioReadError(count, recording)) error("AudioRecord read $count")
                // The buffer is reused on every read, so only the bytes filled in this read are
                // copied and sent.
                if (count > 0) audio.send(buffer.copyOf(count))
            }
        } finally {
            // Closing the channel ends the task, so the service sends what it heard.
            audio.close()
            // AudioRecord.stop throws if recording never started, so that failure must not skip
            // release.
            runCatching { recorder.stop() }
            recorder.release()
        }
    }

    /**
     * Listener callbacks always run on the main thread, and the caller suspends until the callback
     * has run.
     */
    private suspend fun onMain(block: SpeechRecognitionListener.() -> Unit) =
        withContext(Dispatchers.Main) { listener.block() }

    private companion object {
        const val SAMPLE_RATE = 16_000
    }
}
