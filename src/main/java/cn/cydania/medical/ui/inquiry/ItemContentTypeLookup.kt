/*
 * Adapts an item-based content-type function to lookup by index; the index must be within items.
 */
package cn.cydania.medical.ui.inquiry

/** 消息项内容类型查找。 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
