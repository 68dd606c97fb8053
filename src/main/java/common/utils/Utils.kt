/*
 * Stateless helpers that the screens call: typed reads and writes of one private preferences file,
 * number formatting, random draws, and thin wrappers over vibration, toasts, the clipboard, a
 * share chooser and the soft keyboard. Each helper taking a nullable Context does nothing, or
 * returns the given default, when that context is null; only dpToPx needs a real one.
 */
package common.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Vibrator
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import java.text.DecimalFormat

object Utils {

    /**
     * Every setter and getter below goes through this one file, named from the package; a null
     * context gives null, which the callers turn into a no-op or the default.
     */
    private fun preferences(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a get
     * right after sees the new value.
     */
    fun setIntPreference(context: Context?, key: String, value: Int) {
        preferences(context)?.edit()?.putInt(key, value)?.apply()
    }

    /**
     * The default comes back both for a null context and for a key never written.
     */
    fun getIntPreference(context: Context?, key: String, defaultValue: Int): Int =
        preferences(context)?.getInt(key, defaultValue) ?: defaultValue

    fun setStringPreference(context: Context?, key: String, value: String) {
        preferences(context)?.edit()?.putString(key, value)?.apply()
    }

    fun getStringPreference(context: Context?, key: String, defaultValue: String): String =
        preferences(context)?.getString(key, defaultValue) ?: defaultValue

    fun setBooleanPreference(context: Context?, key: String, value: Boolean) {
        preferences(context)?.edit()?.putBoolean(key, value)?.apply()
    }

    fun getBooleanPreference(context: Context?, key: String, defaultValue: Boolean): Boolean =
        preferences(context)?.getBoolean(key, defaultValue) ?: defaultValue

    /** A whole number with grouping, 1000 as "1,000". */
    fun formatNumber(value: Int): String = DecimalFormat("#,##0").format(value)

    /** A number with grouping and at most two decimals, 2.5 as "2.5". */
    fun formatDecimal(value: Double): String = DecimalFormat("#,##0.##").format(value)

    /** A random number in min..max, both ends included. */
    fun randomInt(min: Int, max: Int): Int = (min..max).random()

    /**
     * Truncates rather than rounds: 5 dp at density 2.75 is 13.75, returned as 13.
     */
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).toInt()

    /**
     * The suppression covers the one-argument vibrate(long); a missing vibrator service makes the
     * as? cast null and nothing happens.
     */
    @Suppress("DEPRECATION")
    fun vibrate(context: Context?, milliseconds: Long) {
        (context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(milliseconds)
    }

    fun showToast(context: Context?, text: String) {
        context?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }

    fun copyToClipboard(context: Context?, text: String) {
        (context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    fun shareText(context: Context?, title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context?.startActivity(Intent.createChooser(intent, title))
    }

    /**
     * Hiding needs the window token of an Activity's decor view, so any other Context, or null,
     * returns at once.
     */
    fun hideKeyboard(context: Context?) {
        val activity = context as? Activity ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }
}
