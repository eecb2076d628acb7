/*
 * Turns space key presses into push-to-talk actions. A key-down is ignored while disabled, while a
 * text field has focus, or while the key is already held. STOP follows only a START that was
 * actually returned.
 */
package cn.cydania.medical.ui.inquiry

class SpacePttController {
    private var pressed = false

    fun onSpaceDown(
        enabled: Boolean,
        inputFocused: Boolean,
    ): PttAction {
        if (!enabled || inputFocused || pressed) return PttAction.NONE
        pressed = true
        return PttAction.START
    }

    fun onSpaceUp(): PttAction {
        if (!pressed) return PttAction.NONE
        pressed = false
        return PttAction.STOP
    }
}
