package cn.cydania.medical.ui.reports

// Default content type for landscape report list items: always null.
internal object LandscapeReportItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Nothing? allows only null and fits any nullable-result slot.
     */
    override fun invoke(item: Any?): Nothing? = null
}
