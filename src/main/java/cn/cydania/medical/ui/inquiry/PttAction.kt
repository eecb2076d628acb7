/*
 * Enumerates three actions, NONE, START and STOP, with no extra data.
 */
package cn.cydania.medical.ui.inquiry

enum class PttAction {
    NONE,
    START,
    STOP,
}
