/*
 * Adapts a per-report content-type function into an index lookup over the given list.
 */
package cn.cydania.medical.ui.reports

internal class LandscapeReportItemContentType(
    private val contentType: (item: PersonalReport) -> Any?,
    private val items: List<PersonalReport>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
