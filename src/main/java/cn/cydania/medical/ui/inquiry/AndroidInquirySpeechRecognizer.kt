/*
 * Wraps the platform SpeechRecognizer behind InquirySpeechRecognizer and forwards listening state,
 * partial text, final text and errors to a SpeechRecognitionListener. At construction it picks an
 * on-device recognizer when no preferred service is given and API 31 or later reports one.
 * Otherwise it uses a permitted service found by findPermittedRecognitionService, or has no
 * recognizer at all. start, finish, cancel and destroy drive the recognizer, and the
 * RecognitionListener callbacks report back. The listening, finalDelivered and destroyed flags
 * gate both sides, and after destroy every call and callback has no effect.
 */
package cn.cydania.medical.ui.inquiry

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

internal class AndroidInquirySpeechRecognizer(
    context: Context,
    private val listener: SpeechRecognitionListener,
    preferredService: String? = null,
) : InquirySpeechRecognizer, RecognitionListener {
    private val applicationContext = context.applicationContext
    /**
     * A non-null preferredService turns off the on-device path, so a service chosen by the caller
     * is always used instead.
     */
    private val onDeviceRecognitionAvailable =
        preferredService == null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(applicationContext)
    private val recognitionService: ComponentName? = if (onDeviceRecognitionAvailable) {
        null
    } else {
        applicationContext.findPermittedRecognitionService(preferredService = preferredService)
    }
    /**
     * False only when neither path produced a recognizer; every error raised from a recognizer
     * callback passes this flag to the message builder.
     */
    private val recognitionAvailable = onDeviceRecognitionAvailable || recognitionService != null
    private val recognizer = when {
        onDeviceRecognitionAvailable ->
            SpeechRecognizer.createOnDeviceSpeechRecognizer(applicationContext)
        recognitionService != null ->
            SpeechRecognizer.createSpeechRecognizer(applicationContext, recognitionService)
        else -> null
    }
    private var listening = false
    private var finalDelivered = false
    private var destroyed = false

    init {
        recognizer?.setRecognitionListener(this)
    }

    override fun start() {
        if (destroyed) return
        // With no recognizer, start reports not-listening and a client error built with
        // available=false, instead of starting a session.
        val activeRecognizer = recognizer ?: run {
            listener.onListeningChanged(false)
            listener.onError(
                inquiryRecognitionErrorMessage(
                    errorCode = SpeechRecognizer.ERROR_CLIENT,
                    available = false,
                ),
            )
            return
        }
        // Reset so a new session can deliver final text even if the previous session already
        // delivered some.
        finalDelivered = false
        listening = true
        listener.onListeningChanged(true)
        activeRecognizer.startListening(inquiryRecognitionIntent(applicationContext.packageName))
    }

    override fun finish() {
        // Only stops a session that is still marked as listening; cancel, by contrast, always
        // resets state and notifies.
        if (destroyed || !listening) return
        listening = false
        recognizer?.stopListening()
        listener.onListeningChanged(false)
    }

    override fun cancel() {
        if (destroyed) return
        listening = false
        recognizer?.cancel()
        listener.onListeningChanged(false)
    }

    override fun destroy() {
        if (destroyed) return
        // Set before cancel and destroy, so any callbacks those calls trigger are ignored by the
        // destroyed checks.
        destroyed = true
        listening = false
        recognizer?.cancel()
        recognizer?.destroy()
        listener.onListeningChanged(false)
    }

    override fun onReadyForSpeech(params: Bundle?) {
        if (!destroyed) listener.onListeningChanged(true)
    }

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        if (destroyed) return
        listening = false
        listener.onListeningChanged(false)
    }

    override fun onError(error: Int) {
        if (destroyed) return
        listening = false
        listener.onListeningChanged(false)
        listener.onError(
            inquiryRecognitionErrorMessage(
                errorCode = error,
                available = recognitionAvailable,
            ),
        )
    }

    /**
     * Listening ends even when the bundle yields no text; finalDelivered is set only when text was
     * found, so a later result can still deliver.
     */
    override fun onResults(results: Bundle?) {
        if (destroyed || finalDelivered) return
        listening = false
        listener.onListeningChanged(false)
        bestRecognitionText(results)?.let { text ->
            finalDelivered = true
            listener.onFinalText(text)
        }
    }

    /**
     * Partial text is dropped once final text has been delivered for the current session.
     */
    override fun onPartialResults(partialResults: Bundle?) {
        if (destroyed || finalDelivered) return
        bestRecognitionText(partialResults)?.let(listener::onPartialText)
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
