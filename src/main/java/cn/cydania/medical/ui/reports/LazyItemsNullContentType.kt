/*
 * A content-type function that ignores its argument and always returns null.
 */
package cn.cydania.medical.ui.reports

private object LazyItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
