/*
 * Maps an image to its relativePath string as a function value.
 */
package cn.cydania.medical.ui.diagnosis

/**
 * 取图片的相对路径。
 */
private object RelativePathOf : (PicturesImage) -> String {
    override fun invoke(image: PicturesImage): String = image.relativePath
}
