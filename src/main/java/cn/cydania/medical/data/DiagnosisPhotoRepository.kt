/*
 * Contract for keeping one photo per diagnosis step. replacePhoto copies from a local JPEG file
 * and importPhoto copies from another URI; both may supersede previousUri and return the new URI
 * wrapped in a Result.
 */
package cn.cydania.medical.data

import cn.cydania.medical.ui.diagnosis.DiagnosisStep

import java.io.File

import kotlin.Result

interface DiagnosisPhotoRepository {
    suspend fun replacePhoto(
        relativePath: String,
        step: DiagnosisStep,
        sourceJpeg: File,
        previousUri: String?,
    ): Result<String>

    suspend fun importPhoto(
        relativePath: String,
        step: DiagnosisStep,
        sourceUri: String,
        previousUri: String?,
    ): Result<String>

    fun existence(uri: String): DiagnosisPhotoExistence
    fun canResolve(uri: String): Boolean
}
