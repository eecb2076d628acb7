/*
 * Turns a per-image span function into an index-based lazy grid span callback, forwarding the span
 * scope unchanged.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** 图片 span 生成器：按索引取出图片后交给 `span`。 */
private class ImageSpan(
    private val span: (LazyGridItemSpanScope, PicturesImage) -> GridItemSpan,
    private val items: List<PicturesImage>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Throws for an index outside items; the scope is forwarded as received.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
