package cn.cydania.medical.ui.inquiry

/**
 * 消息列表懒加载 key 查找。
 *
 * 委托调用方提供的 `key` 提取结果。
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
