/*
 * Maps a PersonalReport to its contentUri string, packaged as a reusable function object.
 */
package cn.cydania.medical.ui.reports

private object LandscapeContentUri1 : (PersonalReport) -> String {
    override fun invoke(item: PersonalReport): String = item.contentUri
}
