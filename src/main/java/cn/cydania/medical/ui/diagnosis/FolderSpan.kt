/*
 * Turns a per-folder span function into the index-based span callback of a lazy grid. The span
 * scope is passed through unchanged, so the function can still read grid details such as the line
 * span.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** 文件夹 span 生成器：按索引取出文件夹后交给 `span`。 */
private class FolderSpan(
    private val span: (LazyGridItemSpanScope, PicturesFolder) -> GridItemSpan,
    private val items: List<PicturesFolder>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
