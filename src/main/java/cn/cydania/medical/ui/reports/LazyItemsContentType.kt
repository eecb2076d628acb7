/*
 * Turns a per-report content-type function into an index-based one by reading items[index] first.
 */
package cn.cydania.medical.ui.reports

private class LazyItemsContentType(
    private val contentType: (PersonalReport) -> Any?,
    private val items: List<PersonalReport>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
