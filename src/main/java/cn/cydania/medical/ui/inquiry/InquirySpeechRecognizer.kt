package cn.cydania.medical.ui.inquiry

/** 语音识别器。 */
internal interface InquirySpeechRecognizer {
    fun start()

    fun finish()

    fun cancel()

    fun destroy()
}
