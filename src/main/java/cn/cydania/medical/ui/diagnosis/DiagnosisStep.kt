/*
 * Defines the fixed, ordered set of eight photo capture steps. Each step bundles a file name, a
 * short label, instruction text and two drawable resource ids. Declaration order and the numeric
 * file name prefixes run together, 01 through 08.
 */
package cn.cydania.medical.ui.diagnosis

import androidx.annotation.DrawableRes
import cn.cydania.medical.R

enum class DiagnosisStep(
    val fileName: String,
    val displayName: String,
    val guidance: String,
    @DrawableRes val guideDrawable: Int,
    @DrawableRes val overlayDrawable: Int
) {
    /**
     * Declared first, so it has ordinal 0 and the 01_ prefix. Reordering the entries changes
     * ordinals and the entries order, but not these prefixes.
     */
    FACE(
        fileName = "01_face.jpg",
        displayName = "面部",
        guidance = "面部要放松，自然光线下要拍全、拍清晰",
        guideDrawable = R.drawable.diagnosis_guide_face,
        overlayDrawable = R.drawable.diagnosis_overlay_face
    ),
    TONGUE(
        fileName = "02_tongue.jpg",
        displayName = "舌面",
        guidance = "舌头自然垂直往外伸，自然光线下拍整个舌头、尽量拍到舌根部",
        guideDrawable = R.drawable.diagnosis_guide_tongue,
        overlayDrawable = R.drawable.diagnosis_overlay_tongue
    ),
    PALATE(
        fileName = "03_palate.jpg",
        displayName = "上颚",
        guidance = "嘴巴尽量张大，拍清上颚，保证画面清楚",
        guideDrawable = R.drawable.diagnosis_guide_palate,
        overlayDrawable = R.drawable.diagnosis_overlay_palate
    ),
    TONGUE_BOTTOM(
        fileName = "04_tongue_bottom.jpg",
        displayName = "舌底",
        guidance = "嘴巴尽量张大舌头尽量往上伸，拍清舌底",
        guideDrawable = R.drawable.diagnosis_guide_tongue_bottom,
        overlayDrawable = R.drawable.diagnosis_overlay_tongue_bottom
    ),
    UPPER_LIP(
        fileName = "05_upper_lip.jpg",
        displayName = "上唇",
        guidance = "尽量外翻（轻微上提）重点要拍清晰",
        guideDrawable = R.drawable.diagnosis_guide_upper_lip,
        overlayDrawable = R.drawable.diagnosis_overlay_upper_lip
    ),
    LOWER_LIP(
        fileName = "06_lower_lip.jpg",
        displayName = "下唇",
        guidance = "尽量外翻（轻微下拉）重点要拍清晰",
        guideDrawable = R.drawable.diagnosis_guide_lower_lip,
        overlayDrawable = R.drawable.diagnosis_overlay_lower_lip
    ),
    LEFT_EAR(
        fileName = "07_left_ear.jpg",
        displayName = "左耳",
        guidance = "避免头发和饰品遮挡，重点拍全，拍清晰",
        guideDrawable = R.drawable.diagnosis_guide_left_ear,
        overlayDrawable = R.drawable.diagnosis_overlay_left_ear
    ),
    /**
     * Shares its guidance text with LEFT_EAR; only the name, label and drawables differ.
     */
    RIGHT_EAR(
        fileName = "08_right_ear.jpg",
        displayName = "右耳",
        guidance = "避免头发和饰品遮挡，重点拍全，拍清晰",
        guideDrawable = R.drawable.diagnosis_guide_right_ear,
        overlayDrawable = R.drawable.diagnosis_overlay_right_ear
    )
}
