/*
 * Describes one picture entry; its relative path defaults to PICTURES_ROOT.
 */
package cn.cydania.medical.ui.diagnosis

internal data class PicturesImage(
    val id: Long,
    val contentUri: String,
    val displayName: String,
    val relativePath: String = PICTURES_ROOT,
)
