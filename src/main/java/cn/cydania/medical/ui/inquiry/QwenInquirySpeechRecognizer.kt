package cn.cydania.medical.ui.inquiry

/**
 * A negative count counts as an error only while recording continues, so reads cut short by
 * stopping are not reported.
 */
internal fun shouldReportAudioReadError(
    count: Int,
    stillRecording: Boolean,
): Boolean = count < 0 && stillRecording
