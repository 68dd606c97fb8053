package keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Watches the layouts of the activity's window and tells its observer the soft keyboard's height, the part of
 * the screen below the window's visible frame, whenever it changes.
 */
class KeyboardHeightProvider(private val activity: Activity?) : ViewTreeObserver.OnGlobalLayoutListener {

    private var observer: KeyboardHeightObserver? = null

    private var keyboardHeight = -1

    fun start() {
        activity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    fun close() {
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        observer = null
    }

    fun setKeyboardHeightObserver(observer: KeyboardHeightObserver?) {
        this.observer = observer
    }

    override fun onGlobalLayout() {
        val decorView = activity?.window?.decorView ?: return
        val frame = Rect()
        decorView.getWindowVisibleDisplayFrame(frame)
        val screenHeight = decorView.rootView.height
        val height = maxOf(screenHeight - frame.bottom, 0)
        if (height != keyboardHeight) {
            keyboardHeight = height
            observer?.onKeyboardHeightChanged(height, screenHeight)
        }
    }
}
