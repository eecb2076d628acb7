/*
 * Draws the image at a grid index as a thumbnail. A click hands that exact image to the onSelect
 * callback supplied by the caller.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * 图片项内容：点击缩略图后把该图片交给 onSelect。
 * items/onSelect 以构造入参传入。
 */
private class ImageItem(
    private val items: List<PicturesImage>,
    private val onSelect: (PicturesImage) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val image = items[index]
        // The lambda captures this image, so the click reports it.
        PicturesThumbnail(image) { onSelect(image) }
    }
}
