package cn.cydania.medical.ui.home

internal enum class HomeHeaderBrand {
    LINGSHU,
    HOPESEN,
}
