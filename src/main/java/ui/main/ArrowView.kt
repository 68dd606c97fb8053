package ui.main

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The back-to-top arrow over the page: a plain labelled placeholder.
 */
class ArrowView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setVisibleArrow(visibility: Int) {
        this.visibility = visibility
    }
}
