/*
 * Typed references to the views of the number screen's layout, each looked up once by id from the
 * root passed in. BaseFragment builds it by reflection through this one-argument View constructor,
 * so that signature must stay. Every property is non-null: if the root lacks one of these ids, or
 * the view there is of another class, construction throws.
 */
package databinding

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.blackstar.apps.randomnumbergenerator.R
import com.google.android.material.textfield.TextInputLayout
import ui.main.ArrowView

/**
 * The views of layout number_generator_fragment that the number screen uses.
 */
class NumberGeneratorBinding(val root: View) {
    val scrollView: NestedScrollView = root.findViewById(R.id.scrollView)
    /**
     * The layout's view with this id must be a ui.main.ArrowView, or the cast on assignment fails.
     */
    val arrowView: ArrowView = root.findViewById(R.id.arrowView)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val minEditText: EditText = root.findViewById(R.id.minEditText)
    val maxEditText: EditText = root.findViewById(R.id.maxEditText)
    val resultsEditText: EditText = root.findViewById(R.id.resultsEditText)
    val excludeEditText: EditText = root.findViewById(R.id.excludeEditText)
    val inputLayout: TextInputLayout = root.findViewById(R.id.inputLayout)
    val repetitionsCheckBox: CheckBox = root.findViewById(R.id.repetitionsCheckBox)
    val generateAtOnceCheckBox: CheckBox = root.findViewById(R.id.generateAtOnceCheckBox)
    val placeholderView: View = root.findViewById(R.id.placeholderView)
    val emptyView: View = root.findViewById(R.id.emptyView)
    val placeholderText: TextView = root.findViewById(R.id.placeholderText)
    val backgroundImageView: ImageView = root.findViewById(R.id.backgroundImageView)
    val generateIcon: View = root.findViewById(R.id.generateIcon)
    val overlay: View = root.findViewById(R.id.overlay)
    val summaryView: View = root.findViewById(R.id.summaryView)
    /**
     * The drawn numbers as one text joined by ", ", which the tests split back into numbers.
     */
    val resultsTextView: TextView = root.findViewById(R.id.resultsTextView)
    val totalLabel: TextView = root.findViewById(R.id.totalLabel)
    val averageLabel: TextView = root.findViewById(R.id.averageLabel)
}
