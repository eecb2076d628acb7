/*
 * Speaks the prompt for a photo's validation result through the given callback and stays silent
 * while the photo, validation and step count are unchanged.
 */
package cn.cydania.medical.ui.diagnosis

internal class PreviewPromptPlayback(
    private val speak: (String) -> Unit,
) {
    private var previous: Triple<String, PhotoValidation, Int>? = null
    private var message: String? = null

    fun update(photoUri: String, validation: PhotoValidation, stepCount: Int = 8) {
        val state = Triple(photoUri, validation, stepCount)
        // Checking yields no message, so replay stays silent until validation finishes.
        message = previewPromptText(validation, stepCount).takeUnless { validation == PhotoValidation.Checking }
        // Only speak again when the photo, validation or step count changed.
        if (state == previous) return
        previous = state
        message?.let(speak)
    }

    fun replay() {
        message?.let(speak)
    }
}
