/*
 * Predicate that holds for any string of length one or more.
 */
package cn.cydania.medical.ui.diagnosis

/**
 * 判断字符串是否非空。
 */
private object NonEmptyString : (String) -> Boolean {
    /**
     * A whitespace string such as " " still returns true.
     */
    override fun invoke(text: String): Boolean = text.isNotEmpty()
}
