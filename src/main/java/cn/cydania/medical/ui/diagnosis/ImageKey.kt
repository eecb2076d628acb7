/*
 * Turns a per-image key function into an index-based one that never returns null.
 */
package cn.cydania.medical.ui.diagnosis

/**
 * 图片 key 生成器：按索引取出图片后交给 `key`。
 */
private class ImageKey(
    private val key: (PicturesImage) -> Any,
    private val items: List<PicturesImage>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
