/*
 * Turns a per-folder key function into an index-based one; the index must lie within items.
 */
package cn.cydania.medical.ui.diagnosis

/**
 * 文件夹 key 生成器：按索引取出文件夹后交给 `key`。
 */
private class FolderKey(
    private val key: (PicturesFolder) -> Any?,
    private val items: List<PicturesFolder>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
