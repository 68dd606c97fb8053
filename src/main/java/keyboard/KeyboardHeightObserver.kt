package keyboard

interface KeyboardHeightObserver {

    /** The soft keyboard is [keyboardHeight] px high, 0 when hidden, on a screen [screenHeight] px high. */
    fun onKeyboardHeightChanged(keyboardHeight: Int, screenHeight: Int)
}
