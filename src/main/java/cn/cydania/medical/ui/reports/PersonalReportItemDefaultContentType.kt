package cn.cydania.medical.ui.reports

// Default content type for report list items: always null.
internal object PersonalReportItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Nothing? allows only null and fits any nullable-result slot.
     */
    override fun invoke(item: Any?): Nothing? = null
}
