package filter

import android.text.InputFilter
import android.text.Spanned
import java.text.DecimalFormatSymbols

/**
 * Keeps a field to a number, grouping separators allowed: a leading minus where [signed], a decimal point
 * followed by at most [decimalPlaces] digits where [decimal].
 */
class NumberInputFilter(signed: Boolean, decimal: Boolean, decimalPlaces: Int) : InputFilter {

    private val pattern = Regex((if (signed) "-?" else "") + "\\d*" + (if (decimal) "(\\.\\d{0,$decimalPlaces})?" else ""))

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = StringBuilder(dest).replace(dstart, dend, source.substring(start, end))
        val grouping = DecimalFormatSymbols.getInstance().groupingSeparator
        return if (pattern.matches(result.filter { it != grouping })) null else ""
    }
}
