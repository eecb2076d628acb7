/*
 * Speaks text as streamed audio: each utterance opens a text channel that a coroutine hands to the
 * streaming service, and the PCM chunks that come back are written to an AudioTrack created on the
 * first chunk. Callers use beginStreaming, then appendStreaming any number of times, then
 * finishStreaming; speak does all three for one line. Every stop increments a shared generation
 * counter, so audio and errors from older streams are ignored. After shutdown, speak and
 * beginStreaming return at once.
 */
package cn.cydania.medical.ui.inquiry

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import cn.cydania.medical.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CosyVoiceInquiryTtsPlayer(
    private val streamingService: CosyVoiceStreamingService = KtorCosyVoiceStreamingService(
        apiKey = BuildConfig.DASHSCOPE_API_KEY,
        voice = BuildConfig.COSYVOICE_VOICE,
        model = BuildConfig.COSYVOICE_MODEL,
    ),
    private val onStarted: () -> Unit = {},
    private val onError: (String) -> Unit,
) : InquiryTtsPlayer {
    // SupervisorJob keeps one failed stream from cancelling the scope for later streams; the IO
    // dispatcher suits the blocking audio writes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var audioTrack: AudioTrack? = null
    private var streamingJob: Job? = null
    private var streamInput: Channel<CosyVoiceStreamInput>? = null
    // Each stream keeps the value it had at launch and acts only while it still matches; if a
    // stream starts at 1 and stop raises it to 2, its later chunks are dropped.
    private var generation = 0
    private var closed = false

    override fun speak(text: String) {
        val line = text.trim()
        if (line.isEmpty() || closed) return
        beginStreaming()
        appendStreaming(line)
        finishStreaming()
    }

    override fun beginStreaming() {
        if (closed) return
        // Ends any running stream first, so that stream's generation bump happens before the value
        // is captured below.
        stopCurrent()
        val attempt = generation
        // Unlimited capacity means trySend in append and finish never fails for lack of room.
        val input = Channel<CosyVoiceStreamInput>(Channel.UNLIMITED)
        streamInput = input
        streamingJob = scope.launch {
            // The track is created on the first non-empty chunk, so nothing plays until audio
            // arrives.
            var readyTrack: AudioTrack? = null
            try {
                streamingService.stream(input) { pcm ->
                    // Drop audio from a stream that was stopped or superseded.
                    if (closed || attempt != generation || pcm.isEmpty()) return@stream
                    val playable = readyTrack ?: createStreamingAudioTrack().also { created ->
                        readyTrack = created
                        audioTrack = created
                        created.play()
                        // onStarted runs on the main thread once per stream, when its first chunk
                        // arrives.
                        withContext(Dispatchers.Main) { onStarted() }
                    }
                    // WRITE_BLOCKING holds the coroutine until the chunk is queued, pacing the
                    // stream to playback.
                    playable.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING)
                }
            } catch (error: Exception) {
                // Cancellation by stopCurrent also lands here, but the generation has already
                // moved on, so no error is reported.
                if (!closed && attempt == generation) {
                    withContext(Dispatchers.Main) {
                        onError(error.message ?: "CosyVoice 流式播放不可用")
                    }
                }
            }
        }
    }

    override fun appendStreaming(text: String) {
        // Blank segments are dropped, and nothing is sent when no stream is open.
        val segment = text.trim().takeIf(String::isNotEmpty) ?: return
        streamInput?.trySend(CosyVoiceStreamInput.Text(segment))
    }

    override fun finishStreaming() {
        // Finish goes before close so the service sees the end of input before the channel ends.
        streamInput?.trySend(CosyVoiceStreamInput.Finish)
        streamInput?.close()
    }

    override fun stop() {
        stopCurrent()
    }

    override fun shutdown() {
        if (closed) return
        closed = true
        stopCurrent()
        scope.cancel()
        streamingService.close()
    }

    private fun stopCurrent() {
        // Incremented first, so running callbacks stop writing before the track is released.
        generation += 1
        streamInput?.trySend(CosyVoiceStreamInput.Cancel)
        streamInput?.close()
        streamInput = null
        streamingJob?.cancel()
        streamingJob = null
        audioTrack?.let { track ->
            runCatching {
                track.pause()
                track.flush()
                track.release()
            }
        }
        audioTrack = null
    }

    private fun createStreamingAudioTrack(): AudioTrack {
        val minimum = AudioTrack.getMinBufferSize(
            STREAM_SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(STREAM_SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minimum, STREAM_SAMPLE_RATE * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    private companion object {
        const val STREAM_SAMPLE_RATE = 24_000
    }
}
