/*
 * One report image from the media store, with its path and modification time.
 */
package cn.cydania.medical.ui.reports

data class PersonalReport(
    val id: Long,
    val contentUri: String,
    val displayName: String,
    val relativePath: String,
    val modifiedAtEpochSeconds: Long,
)
