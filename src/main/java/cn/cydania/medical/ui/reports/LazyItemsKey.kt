/*
 * Turns a per-report key function into an index-based one through items[index].
 */
package cn.cydania.medical.ui.reports

private class LazyItemsKey(
    private val key: (PersonalReport) -> Any,
    private val items: List<PersonalReport>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
