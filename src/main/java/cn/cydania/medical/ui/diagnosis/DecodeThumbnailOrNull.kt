package cn.cydania.medical.ui.diagnosis

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri

/**
 * 解码图片缩略图，失败（包括 resolver 为 null）时返回 null。
 */
private val decodeThumbnailOrNull: (ContentResolver?, PicturesImage) -> Bitmap? =
    { resolver, image -> runCatching { decodeThumbnail(resolver!!, Uri.parse(image.contentUri)) }.getOrNull() }
