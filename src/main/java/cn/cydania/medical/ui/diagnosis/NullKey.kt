/*
 * Key function that yields null whatever item it gets.
 */
package cn.cydania.medical.ui.diagnosis

/**
 * Fits FolderKey's slot but not ImageKey's non-null one.
 */
private object NullKey : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
