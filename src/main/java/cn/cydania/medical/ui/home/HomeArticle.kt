/*
 * Home articles, each pairing a display title with the HTML file name of its content.
 */
package cn.cydania.medical.ui.home

enum class HomeArticle(
    val title: String,
    internal val fileName: String,
) {
    COMPANY("公司简介", "company.html"),
    HOLOGRAM("全息诊断技术", "hologram.html"),
    ENCYCLOPEDIA("中医药百科", "encyclopedia.html"),
    EXPERT("专家教授", "expert.html"),
}
