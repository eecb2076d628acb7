/*
 * Ignores its argument and yields null for every item.
 */
package cn.cydania.medical.ui.diagnosis

/**
 * 默认 contentType：对任何项都返回 null。
 */
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Because it returns Nothing?, it fits any (T) -> Any? slot, such as FolderContentType's.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
