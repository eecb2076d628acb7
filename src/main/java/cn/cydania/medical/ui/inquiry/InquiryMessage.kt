/*
 * One chat entry with its sender role and text; failed defaults to false.
 */
package cn.cydania.medical.ui.inquiry

data class InquiryMessage(
    val id: String,
    val role: InquiryRole,
    val text: String,
    val failed: Boolean = false,
)
