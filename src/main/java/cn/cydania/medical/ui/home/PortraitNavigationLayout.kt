/*
 * Immutable value pairing a top coordinate with a height, both as floats.
 */
package cn.cydania.medical.ui.home

internal data class PortraitNavigationLayout(
    val top: Float,
    val height: Float,
)
