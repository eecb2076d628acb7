/*
 * Two home screen layout modes: portrait or landscape.
 */
package cn.cydania.medical.ui.home

internal enum class HomeDesignMode {
    PORTRAIT,
    LANDSCAPE,
}
