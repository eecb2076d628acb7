/*
 * Builds the folder that a diagnosis session's photos go into, nested by date and then by time to
 * the second, so two sessions started in the same second share one folder.
 */
package cn.cydania.medical.data

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object DiagnosisPhotoNaming {
    private val date = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val time = DateTimeFormatter.ofPattern("HH_mm_ss")

    fun relativePath(now: LocalDateTime): String =
        "Pictures/灵枢云镜/${now.format(date)}/${now.format(time)}/"
}
