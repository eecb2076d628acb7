package cn.cydania.medical.ui.inquiry

/**
 * Says who wrote an InquiryMessage.
 */
internal enum class InquiryRole {
    USER,
    ASSISTANT,
}
