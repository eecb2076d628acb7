/*
 * The two roles an inquiry message can have: user or assistant.
 */
package cn.cydania.medical.ui.inquiry

enum class InquiryRole {
    USER,
    ASSISTANT,
}
