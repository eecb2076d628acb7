package cn.cydania.medical.ui.reports

internal class PersonalReportItemKey(
    private val key: (item: PersonalReport) -> Any,
    private val items: List<PersonalReport>,
) : (Int) -> Any {
    /**
     * items[index] throws for an index outside items; key must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
