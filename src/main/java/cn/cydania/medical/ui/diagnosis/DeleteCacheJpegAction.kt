/*
 * Deletes the referenced file if one is set. Null means no file, and exceptions become a failed
 * Result.
 */
package cn.cydania.medical.ui.diagnosis

import java.io.File

import kotlin.jvm.internal.Ref

private class DeleteCacheJpegAction(
    private val cacheJpeg: Ref.ObjectRef<File?>,
) {
    fun run(): Result<Boolean?> = runCatching {
        cacheJpeg.element?.delete()
    }
}
