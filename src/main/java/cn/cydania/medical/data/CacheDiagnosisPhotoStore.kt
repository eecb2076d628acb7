/*
 * Stores diagnosis photos as JPEG files under a cache subdirectory and reports whether stored or
 * content URIs can still be opened. Replace and import both go through save, which copies a stream
 * into a temporary file, atomically renames it to a step-prefixed random name, and only then
 * deletes the previous photo. ownedFile keeps every file URI inside the canonical root.
 */
package cn.cydania.medical.data

import android.content.ContentResolver
import android.net.Uri

import cn.cydania.medical.ui.diagnosis.DiagnosisStep

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class CacheDiagnosisPhotoStore(
    cacheDirectory: File,
    private val photoInput: (String) -> InputStream?,
) : DiagnosisPhotoRepository {
    constructor(cacheDirectory: File, resolver: ContentResolver) : this(cacheDirectory, { resolver.openInputStream(Uri.parse(it)) })

    /**
     * Canonicalized once so every startsWith containment check compares resolved paths.
     */
    private val root = File(cacheDirectory, "diagnosis-photos").canonicalFile

    override suspend fun replacePhoto(relativePath: String, step: DiagnosisStep, sourceJpeg: File, previousUri: String?): Result<String> =
        save(relativePath, step, { sourceJpeg.inputStream() }, previousUri)

    override suspend fun importPhoto(relativePath: String, step: DiagnosisStep, sourceUri: String, previousUri: String?): Result<String> =
        save(relativePath, step, { photoInput(sourceUri) }, previousUri)

    private fun save(relativePath: String, step: DiagnosisStep, input: () -> InputStream?, previousUri: String?): Result<String> {
        var pending: File? = null
        var target: File? = null
        return try {
            // A leading pictures prefix is stripped, so "Pictures/灵枢云镜/a/b" and "a/b" resolve to
            // the same cache directory.
            val normalizedPath = relativePath.removePrefix("Pictures/灵枢云镜/")
            // Only relative paths without ".." segments may resolve below the cache root.
            require(!File(normalizedPath).isAbsolute && normalizedPath.split('/').none { it == ".." })
            val nominal = File(root, normalizedPath)
            val directory = nominal.canonicalFile
            // Canonical resolution catches symlinks that lead out of root; root itself is
            // rejected, so photos always sit in a subdirectory.
            require(directory.toPath().startsWith(root.toPath()) && directory != root)
            if (!directory.isDirectory && !directory.mkdirs()) error("无法创建诊断缓存目录")
            // Created in the target directory so the later atomic move stays on one filesystem.
            pending = File.createTempFile(".pending-", ".jpg", directory)
            requireNotNull(input()) { "无法读取诊断照片" }.use { source -> pending!!.outputStream().use { output -> source.copyTo(output) } }
            check(pending!!.length() > 0) { "诊断照片为空" }
            // For example, step file name "front.jpg" gives prefix "front-" and a target like
            // "front-<uuid>.jpg".
            val prefix = step.fileName.removeSuffix(".jpg") + "-"
            target = File(directory, prefix + UUID.randomUUID() + ".jpg")
            Files.move(pending!!.toPath(), target!!.toPath(), StandardCopyOption.ATOMIC_MOVE)
            // The old photo is deleted only after the new one is in place, and only if it is owned
            // here, in the same directory, with the same step prefix.
            previousUri?.let(::ownedFile)?.takeIf { it.parentFile == directory && it.name.startsWith(prefix) }?.let { previous ->
                if (previous.exists() && !previous.delete()) error("无法替换旧诊断照片")
            }
            Result.success(target!!.toURI().toString())
        } catch (e: Exception) {
            // If deleting the old photo fails, the new target is removed as well, so no step is
            // left with two photos.
            target?.delete()
            Result.failure(e)
        } finally {
            // After a successful move this finds nothing to delete; on failure it removes the
            // partial copy.
            pending?.delete()
        }
    }

    /**
     * Returns null for non-file schemes, unparsable URIs and files outside root.
     */
    private fun ownedFile(uri: String): File? = runCatching {
        val parsed = URI(uri)
        val file = if (parsed.scheme == "file") File(parsed).canonicalFile else null
        file?.takeIf { it.toPath().startsWith(root.toPath()) && it != root }
    }.getOrNull()

    override fun canResolve(uri: String): Boolean = existence(uri) == DiagnosisPhotoExistence.Present

    override fun existence(uri: String): DiagnosisPhotoExistence = try {
        val owned = ownedFile(uri)
        when {
            // Opening a stream confirms that the file can be read, not just that it exists.
            owned != null -> if (owned.isFile) owned.inputStream().use { DiagnosisPhotoExistence.Present } else DiagnosisPhotoExistence.Absent
            // File URIs outside root and any other non-content URIs are reported absent without
            // being opened.
            !uri.startsWith("content://") -> DiagnosisPhotoExistence.Absent
            else -> photoInput(uri)?.use { DiagnosisPhotoExistence.Present } ?: DiagnosisPhotoExistence.Absent
        }
    } catch (e: FileNotFoundException) {
        DiagnosisPhotoExistence.Absent
    } catch (e: Exception) {
        DiagnosisPhotoExistence.Error(e)
    }
}
