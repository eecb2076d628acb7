/*
 * Turns a per-image contentType function into an index-based one by reading images from the held
 * list.
 */
package cn.cydania.medical.ui.diagnosis

/** 图片 contentType 生成器：按索引取出图片后交给 `contentType`。 */
private class ImageContentType(
    private val contentType: (PicturesImage) -> Any?,
    private val items: List<PicturesImage>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
