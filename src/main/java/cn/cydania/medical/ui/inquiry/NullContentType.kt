/*
 * Returns null for any item and ignores its argument.
 */
package cn.cydania.medical.ui.inquiry

/** 消息项内容类型键。 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
