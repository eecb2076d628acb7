package cn.cydania.medical.ui.diagnosis

private data class ReviewPhoto(
    val index: Int,
    val uri: String,
)
