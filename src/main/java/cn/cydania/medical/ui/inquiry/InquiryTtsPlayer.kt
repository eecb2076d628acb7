/*
 * Speech playback contract in which streaming by default stops current playback, then speaks each
 * appended chunk as it arrives.
 */
package cn.cydania.medical.ui.inquiry

interface InquiryTtsPlayer {
    fun speak(text: String)

    fun beginStreaming() {
        stop()
    }

    fun appendStreaming(text: String) {
        speak(text)
    }

    fun finishStreaming() = Unit

    fun stop()

    fun shutdown()
}
