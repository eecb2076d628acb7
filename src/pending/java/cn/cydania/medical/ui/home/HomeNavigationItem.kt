package cn.cydania.medical.ui.home

private data class HomeNavigationItem(
    val label: String,
    val icon: MedicalNavIcon,
    val destinationIndex: Int,
    val onClick: () -> Unit,
)
