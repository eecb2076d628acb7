/*
 * One navigation entry: label, icon, destination index and click action.
 */
package cn.cydania.medical.ui.home

internal data class HomeNavigationItem(
    val label: String,
    val icon: MedicalNavIcon,
    val destinationIndex: Int,
    val onClick: () -> Unit,
)
