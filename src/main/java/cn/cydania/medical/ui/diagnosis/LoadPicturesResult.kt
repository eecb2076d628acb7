package cn.cydania.medical.ui.diagnosis

import android.content.ContentResolver

/**
 * 加载图片列表，任何异常（包括 resolver 为 null）都包装进 Result。
 */
private val loadPicturesResult: (ContentResolver?) -> Result<List<PicturesImage>> =
    { resolver -> runCatching { loadPicturesImages(resolver!!) } }
