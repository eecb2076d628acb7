package cn.cydania.medical.ui.diagnosis

/**
 * Result of checking a new photo before it can be confirmed; Rejected carries the text shown and
 * spoken to the user.
 */
internal sealed interface PhotoValidation {
    data object Checking : PhotoValidation
    data object Valid : PhotoValidation
    data class Rejected(val message: String) : PhotoValidation
}
