/*
 * Maps each message to its id, giving one string key per message.
 */
package cn.cydania.medical.ui.inquiry

/** 消息标识键。 */
internal object InquiryMessageId : (InquiryMessage) -> String {
    override fun invoke(message: InquiryMessage): String = message.id
}
