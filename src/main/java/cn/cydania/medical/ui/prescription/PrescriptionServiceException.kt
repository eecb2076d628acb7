/*
 * Unchecked error carrying a user-facing message and an optional underlying cause.
 */
package cn.cydania.medical.ui.prescription

class PrescriptionServiceException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
