/*
 * Stores diagnosis photos through DiagnosisPhotoMediaStore, sending both replacePhoto and
 * importPhoto into replaceWithStream; the two differ only in where the input bytes come from. The
 * new photo is written to a pending entry and published. The previous photo is then renamed aside
 * to free the step's file name, the new photo takes that name and is checked, and only after that
 * is the previous photo deleted. If any step fails, the new entry is deleted and a previous photo
 * that was moved aside gets its name back.
 */
package cn.cydania.medical.data

import android.content.ContentResolver

import cn.cydania.medical.ui.diagnosis.DiagnosisStep

import java.io.File
import java.io.InputStream
import java.util.UUID

class MediaStoreDiagnosisPhotoStore(
    private val mediaStore: DiagnosisPhotoMediaStore,
) : DiagnosisPhotoRepository {
    constructor(contentResolver: ContentResolver) : this(
        ContentResolverDiagnosisPhotoMediaStore(contentResolver)
    )

    override suspend fun replacePhoto(
        relativePath: String,
        step: DiagnosisStep,
        sourceJpeg: File,
        previousUri: String?,
    ): Result<String> = replaceWithStream(
        relativePath = relativePath,
        step = step,
        source = { sourceJpeg.inputStream() },
        previousUri = previousUri,
    )

    override suspend fun importPhoto(
        relativePath: String,
        step: DiagnosisStep,
        sourceUri: String,
        previousUri: String?,
    ): Result<String> = replaceWithStream(
        relativePath = relativePath,
        step = step,
        source = { mediaStore.openInputStream(sourceUri) },
        previousUri = previousUri,
    )

    private fun replaceWithStream(
        relativePath: String,
        step: DiagnosisStep,
        source: () -> InputStream?,
        previousUri: String?,
    ): Result<String> {
        // If the pending entry cannot be created, this returns before anything has been written,
        // so there is nothing to undo.
        val diagnosisUri = mediaStore.createPending(step.fileName, relativePath)
            ?: return Result.failure(IllegalStateException("Unable to create diagnosis photo"))
        // These two are set only after the previous photo has really been renamed, so rollback
        // restores a name only when it was changed.
        var stagedPrevious: String? = null
        var previousWasRenamed = false
        return runCatching {
            // source() is called inside runCatching, so a null or throwing source also deletes the
            // pending entry; use closes both streams.
            requireNotNull(source()) { "Unable to open selected diagnosis photo" }.use { input ->
                requireNotNull(mediaStore.openOutputStream(diagnosisUri)) {
                    "Unable to open diagnosis photo output stream"
                }.use { output -> input.copyTo(output) }
            }
            check(mediaStore.publish(diagnosisUri)) { "Unable to publish diagnosis photo" }
            // When there is no previous URI, or it is already gone, nothing is staged. An Error
            // stops the replacement instead of going on without knowing whether the file name is
            // still taken.
            val retainedPrevious = when (val previousExistence = previousUri?.let(mediaStore::existence)) {
                null, DiagnosisPhotoExistence.Absent -> null
                DiagnosisPhotoExistence.Present -> previousUri
                is DiagnosisPhotoExistence.Error -> throw IllegalStateException(
                    "Unable to confirm previous diagnosis photo",
                    previousExistence.cause,
                )
            }
            if (retainedPrevious != null) {
                // Move the previous photo aside so the new one can take over its file name.
                previousWasRenamed = mediaStore.rename(retainedPrevious, replacementName(step.fileName))
                if (previousWasRenamed) {
                    stagedPrevious = retainedPrevious
                } else {
                    // A failed rename is accepted only if the previous photo has disappeared
                    // meanwhile; if it is still present, the replacement fails.
                    val previousState = mediaStore.existence(retainedPrevious)
                    if (previousState is DiagnosisPhotoExistence.Error) throw IllegalStateException("Unable to confirm previous diagnosis photo", previousState.cause)
                    check(previousState != DiagnosisPhotoExistence.Present) { "Unable to stage previous diagnosis photo" }
                }
            }
            // The requested name is set again and read back, because the previous photo may have
            // held it when the pending entry was created.
            check(mediaStore.rename(diagnosisUri, step.fileName)) { "Unable to name diagnosis photo" }
            check(mediaStore.displayName(diagnosisUri) == step.fileName) { "Diagnosis photo does not have the requested name" }
            check(mediaStore.canResolve(diagnosisUri)) { "Unable to resolve diagnosis photo" }
            // The previous photo is deleted last, so any failure before this point leaves it in
            // place to be renamed back.
            stagedPrevious?.let { staged ->
                val removedPrevious = mediaStore.delete(staged)
                // If delete returns false, the step still succeeds as long as the previous photo
                // is confirmed absent.
                if (!removedPrevious) {
                    val previousState = mediaStore.existence(staged)
                    if (previousState is DiagnosisPhotoExistence.Error) throw IllegalStateException("Unable to confirm removal of previous diagnosis photo", previousState.cause)
                    check(previousState != DiagnosisPhotoExistence.Present) { "Unable to remove previous diagnosis photo" }
                }
            }
            diagnosisUri
        }.onFailure {
            // Cleanup runs inside runCatching, so a cleanup error cannot replace the original
            // failure that this Result carries.
            runCatching { mediaStore.delete(diagnosisUri) }
            if (previousWasRenamed) stagedPrevious?.let { runCatching { mediaStore.rename(it, step.fileName) } }
        }
    }

    override fun canResolve(uri: String): Boolean = mediaStore.canResolve(uri)

    override fun existence(uri: String): DiagnosisPhotoExistence = mediaStore.existence(uri)

    /**
     * For example, photo.jpg becomes photo-replaced-<random UUID>.jpg; a name that does not end in
     * .jpg is kept whole and gets .jpg added.
     */
    private fun replacementName(fileName: String): String =
        "${fileName.removeSuffix(".jpg")}-replaced-${UUID.randomUUID()}.jpg"
}
