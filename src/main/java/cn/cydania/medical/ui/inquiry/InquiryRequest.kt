/*
 * Holds a session id, the user string, and a previous assistant string, which may be null.
 */
package cn.cydania.medical.ui.inquiry

data class InquiryRequest(
    val sessionId: String,
    val user: String,
    val previousAssistant: String?,
)
