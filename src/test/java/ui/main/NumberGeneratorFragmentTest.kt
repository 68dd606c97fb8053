/*
 * Robolectric tests that launch MainActivity and drive the number screen through its binding: they
 * fill fields, tap controls found by their handler-name tags, and read the drawn numbers back from
 * the results text. generate() is the shared path, setting inputs, tapping Generate and pumping
 * the main looper until the results text changes. Every start() in a test runs against the same
 * application, so preferences written by one activity are read by the next, which the settings
 * test depends on.
 */
package ui.main

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.SpannableString
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import databinding.NumberGeneratorBinding
import extensions.toDigitString
import filter.NumberInputFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NumberGeneratorFragmentTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity {
        // Resolving the launch intent also checks that the manifest makes MainActivity the
        // launcher.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        // setup() takes the activity through create, start and resume, so the fragment's view and
        // binding exist on return.
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    private val MainActivity.views get() = (supportFragmentManager.fragments[0] as NumberGeneratorFragment).binding!!

    private fun MainActivity.tap(handler: String) {
        // Tags hold handler names such as "onGenerateClick", the strings
        // BaseFragment.bindClickHandlers resolves to public methods taking a View, so a click here
        // runs that method.
        window.decorView.findViewWithTag<View>(handler).performClick()
    }

    /** Sets the fields and boxes, then taps Generate and waits for the draw to be shown. */
    private fun MainActivity.generate(min: Int, max: Int, count: Int, exclude: String = "", atOnce: Boolean = true) {
        val b = views
        b.minEditText.setText("$min"); b.maxEditText.setText("$max"); b.resultsEditText.setText("$count")
        b.excludeEditText.setText(exclude); b.generateAtOnceCheckBox.isChecked = atOnce
        val before = b.resultsTextView.text.toString()
        tap("onGenerateClick")
        // At most 200 rounds of 5 ms real sleep and 100 ms looper time, about 1 s real and 20 s
        // simulated; when nothing changes, as after a refusal, the loop simply runs out and no
        // assertion fails here.
        for (i in 0 until 200) {
            if (b.resultsTextView.text.toString() != before) break
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Parses "3, 7, 1" to [3, 7, 1]; an empty text splits to one empty string, which is filtered
     * out, giving an empty list.
     */
    private val NumberGeneratorBinding.numbers get() =
        resultsTextView.text.split(", ").filter { it.isNotEmpty() }.map { it.toInt() }

    @Test
    fun startShowsDefaults() {
        val b = start().views
        // A fresh start expects count 1, range 0 to 10, no exclusions and both boxes unchecked.
        assertEquals(listOf("1", "0", "10", ""), listOf(b.resultsEditText, b.minEditText, b.maxEditText, b.excludeEditText).map { it.text.toString() })
        assertFalse(b.repetitionsCheckBox.isChecked || b.generateAtOnceCheckBox.isChecked)
    }

    @Test
    fun settingsAreKeptAcrossStarts() {
        start().views.apply {
            minEditText.setText("-5"); maxEditText.setText("1000"); resultsEditText.setText("3")
            excludeEditText.setText("2, 4"); repetitionsCheckBox.isChecked = true; generateAtOnceCheckBox.isChecked = true
            // The letter must be refused by the field, since the next start still expects "-5".
            minEditText.text.append("a")
        }
        start().views.apply {
            assertEquals(listOf("-5", "1,000", "3", "2, 4"), listOf(minEditText, maxEditText, resultsEditText, excludeEditText).map { it.text.toString() })
            assertTrue(repetitionsCheckBox.isChecked && generateAtOnceCheckBox.isChecked)
            // Emptied fields must not come back empty: the next start expects min 0, max 1 and
            // count 1, not the fresh-start max of 10.
            minEditText.setText(""); maxEditText.setText(""); resultsEditText.setText("")
        }
        start().views.apply {
            assertEquals(listOf("0", "1", "1"), listOf(minEditText, maxEditText, resultsEditText).map { it.text.toString() })
        }
    }

    @Test
    fun numberRules() {
        assertEquals("-1000", "-1,000".toDigitString())
        val filter = NumberInputFilter(true, false, 0)
        fun accepts(text: String) = filter.filter(text, 0, text.length, SpannableString(""), 0, 0) == null
        // A null return means accepted; with a comma as the locale's grouping separator it is
        // stripped before matching, so "-1,000" and a lone "-" pass while a letter, a trailing
        // minus or a decimal point are refused.
        assertEquals(listOf(true, true, true, false, false, false), listOf("-1,000", "-", "12", "a", "1-", "1.5").map { accepts(it) })
    }

    @Test
    fun drawAllAtOnce() {
        val activity = start()
        activity.generate(1, 10, 10)
        val b = activity.views
        // Ten results from 1..10 without repetitions must be each value once, hence sum 55 and
        // average 5.5.
        assertEquals((1..10).toList(), b.numbers.sorted())
        assertEquals(10, b.recyclerView.adapter!!.itemCount)
        assertEquals("Total : 55", b.totalLabel.text.toString())
        assertEquals("Avg : 5.5", b.averageLabel.text.toString())
        // With repetitions on, more results than allowed values are drawn, never an excluded one.
        val repeating = start()
        repeating.views.repetitionsCheckBox.isChecked = true
        repeating.generate(1, 3, 20, "2")
        assertEquals(20, repeating.views.numbers.size)
        // Both 1 and 3 appear unless all 20 draws agree, a chance of 2 × 0.5^20, about 2 in a
        // million; the set check also proves 2 never comes up.
        assertEquals(setOf(1, 3), repeating.views.numbers.toSet())
    }

    @Test
    fun drawOneAtATime() {
        val activity = start()
        val b = activity.views
        for (taps in 1..3) {
            activity.generate(1, 10, 4, "3, 4, 5, 6, 7, 8", atOnce = false)
            // Each tap adds one new distinct number from the four allowed (1, 2, 9, 10), shows it
            // in the placeholder and grows the grid by one.
            assertEquals(taps, b.numbers.distinct().size)
            assertTrue(b.numbers.all { it in listOf(1, 2, 9, 10) })
            assertEquals(b.numbers.last().toString(), b.placeholderText.text.toString())
            assertEquals(taps, b.recyclerView.adapter!!.itemCount)
        }
        // Average of the three drawn, formatted as Utils.formatDecimal does: 1, 2 and 10 give 13 /
        // 3, shown as "4.33".
        assertEquals("Avg : " + common.utils.Utils.formatDecimal(b.numbers.sum() / 3.0), b.averageLabel.text.toString())
        // With the count lowered to the numbers drawn, Generate adds none and the last one stays shown.
        val drawn = b.numbers
        // The results text does not change here, so generate() runs all its rounds before
        // returning.
        activity.generate(1, 10, 3, "3, 4, 5, 6, 7, 8", atOnce = false)
        assertEquals(drawn, b.numbers)
        assertEquals(drawn.last().toString(), b.placeholderText.text.toString())
    }

    @Test
    fun refusalsDrawNothing() {
        val activity = start()
        val b = activity.views
        // Each case must toast its message and leave results empty; in the last, 1..3 minus 2
        // leaves two values, too few for three results.
        val refusals = listOf(
            listOf(5, 5, 1, "") to "The minimum must be smaller than the maximum.",
            listOf(1, 3, 4, "") to "Not enough numbers in the range without repetitions.",
            listOf(1, 3, 0, "") to "The number of results cannot be 0",
            listOf(1, 3, 3, "2") to "The number of results is larger than the numbers left after exclusions.")
        for ((fields, message) in refusals) {
            activity.generate(fields[0] as Int, fields[1] as Int, fields[2] as Int, fields[3] as String)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertEquals("", b.resultsTextView.text.toString())
        }
        // A refusal is also expected to vibrate for 10 ms, read back from the vibrator's shadow.
        assertEquals(10L, shadowOf(context.getSystemService(android.os.Vibrator::class.java)).milliseconds)
        // Refusals leave the screen usable: three results from 1..3 without repetitions must be
        // exactly 1, 2 and 3.
        activity.generate(1, 3, 3)
        assertEquals(listOf(1, 2, 3), b.numbers.sorted())
    }

    @Test
    fun copyPutsNumbersOnClipboard() {
        val activity = start()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        activity.tap("onCopyClick")
        // With nothing drawn, Copy must put nothing on the clipboard.
        assertFalse(clipboard.hasPrimaryClip())
        activity.generate(1, 10, 3)
        activity.tap("onCopyClick")
        // The clip is exactly the results text, and a "Copied" toast follows.
        assertEquals(activity.views.resultsTextView.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOpensChooser() {
        val activity = start()
        activity.tap("onShareClick")
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.generate(1, 10, 3)
        activity.tap("onShareClick")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Random numbers", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // getParcelableExtra(String) is deprecated on newer API levels; the chooser carries the
        // ACTION_SEND intent under EXTRA_INTENT.
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(activity.views.resultsTextView.text.toString(), shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun resetAsksThenEmpties() {
        val activity = start()
        val b = activity.views
        activity.generate(1, 10, 3)
        val drawn = b.resultsTextView.text.toString()
        activity.tap("onResetClick")
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        // Reset asks first: the negative button keeps the draw as it was.
        assertEquals(drawn, b.resultsTextView.text.toString())
        activity.tap("onResetClick")
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // Confirming empties the results, cuts both labels down to their prefixes, empties the
        // grid and shows the placeholder again.
        assertEquals(listOf("", "Total : ", "Avg : "), listOf(b.resultsTextView, b.totalLabel, b.averageLabel).map { it.text.toString() })
        assertEquals(0, b.recyclerView.adapter!!.itemCount)
        assertEquals(View.VISIBLE, b.placeholderView.visibility)
        // A draw right after the reset starts from nothing: one result gives a list of one.
        activity.generate(1, 10, 1)
        assertEquals(1, b.numbers.size)
    }

    @Test
    fun arrowScrollsBackToTop() {
        val activity = start()
        val b = activity.views
        b.scrollView.scrollTo(0, 600)
        assertEquals(View.VISIBLE, b.arrowView.visibility)
        b.arrowView.performClick()
        repeat(10) { // no frames are drawn here: the smooth scroll's steps are taken by hand
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            b.scrollView.computeScroll()
        }
        // The scroll must end within 1 px of the top, and the arrow must hide there.
        assertTrue(b.scrollView.scrollY <= 1)
        assertEquals(View.GONE, b.arrowView.visibility)
    }

    @Test
    fun keyboardDropsFocus() {
        val activity = start()
        val b = activity.views
        val keyboard = context.getSystemService(InputMethodManager::class.java)
        keyboard.showSoftInput(b.minEditText, 0)
        activity.generate(1, 10, 1)
        // Generate must close the soft keyboard opened on the min field.
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        b.excludeEditText.requestFocus()
        // The Done action on the exclusions field must clear its focus.
        b.excludeEditText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(b.excludeEditText.hasFocus())
        b.minEditText.requestFocus()
        val decor = activity.window.decorView
        // Raising the decor's bottom by 500 px makes the root taller than the window's visible
        // frame, which a layout listener such as KeyboardHeightProvider reads as a keyboard height
        // above 0; focus must stay.
        decor.bottom += 500
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(b.minEditText.hasFocus())
        // Back to the old size, that height drops to 0, a hidden keyboard, after which none of the
        // four fields may hold focus.
        decor.bottom -= 500
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertFalse(listOf(b.minEditText, b.maxEditText, b.resultsEditText, b.excludeEditText).any { it.hasFocus() })
    }
}
