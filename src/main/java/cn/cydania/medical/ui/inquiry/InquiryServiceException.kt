/*
 * Unchecked exception that carries a message and an optional underlying cause.
 */
package cn.cydania.medical.ui.inquiry

internal class InquiryServiceException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
