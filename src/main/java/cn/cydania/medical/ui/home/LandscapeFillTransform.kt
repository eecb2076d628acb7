/*
 * Immutable value holding a base scale plus separate horizontal and vertical factors.
 */
package cn.cydania.medical.ui.home

data class LandscapeFillTransform(
    val baseScale: Float,
    val scaleX: Float,
    val scaleY: Float,
)
