/*
 * Turns a per-folder contentType function into an index-based one by reading folders from the held
 * list.
 */
package cn.cydania.medical.ui.diagnosis

/** 文件夹 contentType 生成器：按索引取出文件夹后交给 `contentType`。 */
private class FolderContentType(
    private val contentType: (PicturesFolder) -> Any?,
    private val items: List<PicturesFolder>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
