/*
 * Draws the folder at a grid index as a tile. A click writes that folder's relativePath into the
 * shared currentPath state, which any composable reading it then sees.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 文件夹项内容：点击文件夹后把当前路径切换到该文件夹的相对路径。
 * items/currentPath 以构造入参传入。
 */
private class FolderItem(
    private val items: List<PicturesFolder>,
    private val currentPath: MutableState<String>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val folder = items[index]
        // The click lambda captures this folder value, so the click sets that folder's path.
        PicturesFolderTile(folder) { currentPath.value = folder.relativePath }
    }
}
