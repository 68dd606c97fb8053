/*
 * Drives a random-number screen where four text fields and two checkboxes configure a generator.
 * Every edit is saved to preferences right away, and saved values are restored at startup. A tap
 * on generate runs generateNumbers, which checks the range, the count and the exclusion list, then
 * hands off to launchGeneration. launchGeneration draws numbers on a background coroutine into the
 * shared selectedNumbers and numberItems lists. animateResult then plays an icon animation on the
 * main thread, and its end posts updateAfterAnimation, which refreshes the grid, the result text,
 * the total and the average. The generating flag is set at the start of a run and cleared by every
 * validation exit, by updateAfterAnimation and by reset, so taps during a run are ignored.
 */
package ui.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.blackstar.apps.randomnumbergenerator.R
import com.blackstar.apps.randomnumbergenerator.data.NumberData
import com.bumptech.glide.Glide
import common.utils.Utils
import databinding.NumberGeneratorBinding
import decoration.GridSpacingItemDecoration
import extensions.toDigitString
import filter.NumberInputFilter
import keyboard.KeyboardHeightObserver
import keyboard.KeyboardHeightProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

/**
 * Registers itself both as the listener for its two checkboxes and as the keyboard height
 * observer, so all those callbacks land in this one instance.
 */
class NumberGeneratorFragment : BaseFragment<NumberGeneratorViewModel, NumberGeneratorBinding>(
    R.layout.number_generator_fragment, NumberGeneratorViewModel::class), CompoundButton.OnCheckedChangeListener,
    KeyboardHeightObserver {

    /**
     * Created in initHelper. It is attached as observer after it starts and on each visible
     * resume, detached on pause, and closed on destroy.
     */
    private var helper: KeyboardHeightProvider? = null

    /**
     * One NumberData per drawn number, in draw order, holding the number and its color for the
     * grid. The list grows across taps and only the reset dialog empties it.
     */
    private var numberItems : ArrayList<NumberData> = arrayListOf()

    private val adapter: MainRecyclerAdapter by lazy {
        MainRecyclerAdapter(viewModel, Glide.with(this))
    }

    /**
     * Plain drawn values that run parallel to numberItems. Its size is compared with the requested
     * count to decide whether a set is finished, and it feeds copy, share, total and average.
     */
    private val selectedNumbers: MutableList<Int> = ArrayList()

    /**
     * Color resource ids, shuffled into a new order only when numberItems is empty, so each fresh
     * set gets its own color sequence.
     */
    private var colors: List<Int> = emptyList()

    /**
     * Replaced with a new set on each animateResult call and cancelled once its end callback has
     * run.
     */
    private var animatorSet : AnimatorSet? = AnimatorSet()
    /**
     * True from the start of generateNumbers until a validation exit, updateAfterAnimation or
     * reset clears it. While it is true, further generate taps return at once.
     */
    private var generating = false

    /**
     * Both interpolators are shared by every run. The overshoot tension of 4 makes the icon grow
     * past full size before settling.
     */
    private val accelerateInterpolator = AccelerateInterpolator()
    private val overshootInterpolator = OvershootInterpolator(4.0f)

    companion object {
        // The fragment receives an empty argument bundle, since nothing is read from it.
        fun newInstance(): NumberGeneratorFragment {
            val args = Bundle()
            val fragment = NumberGeneratorFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * setupCheckboxes runs before loadPreferences. Restoring the checkbox states therefore already
     * goes through onCheckedChanged, which writes the same values back.
     */
    override fun onInitialize(savedInstanceState: Bundle?) {
        bindClickHandlers()

        initArguments()
        setupCheckboxes()
        initState()

        loadPreferences()
    }

    override fun onResume() {
        super.onResume()

        // Skips the start and observer registration while the page is not shown.
        // setUserVisibleHint calls onResume again once it becomes visible.
        if (!isShownToUser()) {
            return
        }

        postDelayedStart()
        helper?.setKeyboardHeightObserver(this)
    }


    override fun onDestroy() {
        super.onDestroy()
        helper?.close()
    }


    override fun onPause() {
        super.onPause()

        helper?.setKeyboardHeightObserver(null)
    }


    private fun initArguments() {
    }

    private fun initState() {
    }

    /**
     * Guarded by isLoaded, so only the first visible resume sets the flag and posts the empty
     * runnable.
     */
    private fun postDelayedStart() {
        if (!isLoaded) {
            isLoaded = true
            Handler(Looper.getMainLooper()).postDelayed({ }, 0L)
        }
    }


    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Covers the case where the fragment resumed while hidden and becomes visible later.
        // Rerunning onResume registers the keyboard observer at that point.
        if (isVisibleToUser && isResumed) {
            onResume()
        }
    }


    private fun setupCheckboxes() {
        binding?.repetitionsCheckBox?.setOnCheckedChangeListener(this)
        binding?.generateAtOnceCheckBox?.setOnCheckedChangeListener(this)
    }

    /**
     * Stores each box under its own key as soon as it toggles. The generator does not read these
     * keys; it reads isChecked live from the views.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView == binding?.repetitionsCheckBox) {
            Utils.setBooleanPreference(context, "NUMBER_REPETITIONS_VALUE", isChecked)
        } else if (buttonView == binding?.generateAtOnceCheckBox) {
            Utils.setBooleanPreference(context, "GENERATE_AT_ONCE_VALUE", isChecked)
        }
    }

    private fun setupInputFields() {

        // Digits and the minus sign are accepted, so the minimum can be negative.
        binding?.minEditText?.keyListener = DigitsKeyListener.getInstance("0123456789-")
        binding?.minEditText?.filters = arrayOf(NumberInputFilter(true, false, 0))

        binding?.minEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // An empty or unparsable minimum is stored as 0. For example, clearing the field saves
            // 0 rather than leaving the old value.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var minValue = if (!TextUtils.isEmpty(s)) binding?.minEditText?.text?.toDigitString()
                    ?.toLongOrNull()?.toInt() ?: 0 else 0
                Utils.setIntPreference(context, "NUMBER_MINIMUM_VALUE", minValue)
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // A focused field requests a new layout. Losing focus calls clearFocus, the same call the
        // done action and a closing keyboard make.
        binding?.minEditText?.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (hasFocus) {
                binding?.minEditText?.requestLayout()
            } else {
                binding?.minEditText?.clearFocus()
            }
        }

        // Returning false leaves the editor action unconsumed, so the default handling still runs
        // after focus is cleared.
        binding?.minEditText?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding?.minEditText?.clearFocus()
            }
            false
        }

        binding?.maxEditText?.keyListener = DigitsKeyListener.getInstance("0123456789-")
        binding?.maxEditText?.filters = arrayOf(NumberInputFilter(true, false, 0))
        binding?.maxEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // An empty or unparsable maximum is stored as 1, which matches the fallback
                // generateNumbers uses for the same field.
                var maxValue = if (!TextUtils.isEmpty(s)) binding?.maxEditText?.text?.toDigitString()
                    ?.toLongOrNull()?.toInt() ?: 1 else 1
                Utils.setIntPreference(context, "NUMBER_MAXIMUM_VALUE", maxValue)
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        binding?.maxEditText?.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (hasFocus) {
                binding?.maxEditText?.requestLayout()
            } else {
                binding?.maxEditText?.clearFocus()
            }
        }

        binding?.maxEditText?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding?.maxEditText?.clearFocus()
            }
            false
        }

        // The result count accepts digits only, so it cannot be negative.
        binding?.resultsEditText?.keyListener = DigitsKeyListener.getInstance("0123456789")
        binding?.resultsEditText?.filters = arrayOf(NumberInputFilter(true, false, 0))
        binding?.resultsEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // An empty count is stored as 1. An explicit 0 is stored as 0 and later rejected
                // by generateNumbers.
                var resultValue = if (!TextUtils.isEmpty(s)) binding?.resultsEditText?.text?.toDigitString()
                    ?.toLongOrNull()?.toInt() ?: 1 else 1
                Utils.setIntPreference(context, "NUMBER_NUMBER_OF_RESULTS_VALUE", resultValue)
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        binding?.resultsEditText?.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (hasFocus) {
                binding?.resultsEditText?.requestLayout()
            } else {
                binding?.resultsEditText?.clearFocus()
            }
        }

        binding?.resultsEditText?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding?.resultsEditText?.clearFocus()
            }
            false
        }

        // Assigning filters replaces the whole array set above. From here on the count field holds
        // at most two characters, for example up to 99 results.
        binding?.resultsEditText?.filters = arrayOf(InputFilter.LengthFilter(2))

        binding?.excludeEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The exclusion list is stored as the raw typed string. It is split and parsed
                // only when generating.
                Utils.setStringPreference(context,"EXCLUDE_NUMBER_VALUE", s.toString())
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        binding?.excludeEditText?.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (hasFocus) {
                binding?.excludeEditText?.requestLayout()
            } else {
                binding?.excludeEditText?.clearFocus()
            }
        }

        binding?.excludeEditText?.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding?.excludeEditText?.clearFocus()
            }
            false
        }
    }


    /**
     * The text watchers are installed before setText, so each restored value passes through its
     * watcher and is stored again. The defaults are 1 result, minimum 0 and maximum 10.
     */
    private fun loadPreferences() {

        setupScrollListener()
        setupInputFields()
        initHelper()

        // Edittext
        binding?.resultsEditText?.setText(Utils.formatNumber(Utils.getIntPreference(context,"NUMBER_NUMBER_OF_RESULTS_VALUE", 1)))
        binding?.minEditText?.setText(Utils.formatNumber(Utils.getIntPreference(context,"NUMBER_MINIMUM_VALUE", 0)))
        binding?.maxEditText?.setText(Utils.formatNumber(Utils.getIntPreference(context,"NUMBER_MAXIMUM_VALUE", 10)))

        binding?.excludeEditText?.setText(Utils.getStringPreference(context, "EXCLUDE_NUMBER_VALUE", ""))

        // Checkbox
        binding?.repetitionsCheckBox?.isChecked = Utils.getBooleanPreference(context,"NUMBER_REPETITIONS_VALUE", false)
        binding?.generateAtOnceCheckBox?.isChecked = Utils.getBooleanPreference(context,"GENERATE_AT_ONCE_VALUE", false)

        setupRecyclerView()
    }


    /**
     * The start and the observer registration are posted to the main looper. They run after the
     * current initialization pass returns rather than inside it.
     */
    private fun initHelper() {
        helper = KeyboardHeightProvider(activity)

        Handler(Looper.getMainLooper())
            .post {
                helper?.start()
                helper?.setKeyboardHeightObserver(this)
            }
    }


    private fun setupScrollListener() {
        binding?.arrowView?.setOnClickListener { scrollToTop() }

        // The scroll-to-top arrow shows once the view has scrolled more than 300 pixels down and
        // hides again above that.
        binding?.scrollView?.setOnScrollChangeListener { v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (scrollY > 300) {
                binding?.arrowView?.setVisibleArrow(View.VISIBLE)
            } else {
                binding?.arrowView?.setVisibleArrow(View.GONE)
            }
        }
    }


    private fun setupRecyclerView() {
        binding?.recyclerView?.let {
            it.setHasFixedSize(false)
            it.adapter = adapter

            // Four columns, laid out vertically.
            it.layoutManager = GridLayoutManager(it.context, 4, RecyclerView.VERTICAL, false)

            val layoutManager = it.layoutManager as GridLayoutManager
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Items whose view type is 1 span all four columns. Every other item takes one
                    // cell, so four numbers fit on a row.
                    return if (it.adapter?.itemCount!! > 0 && it.adapter?.getItemViewType(position) == 1) {
                        4 // Full-width item
                    } else {
                        1 // Single grid cell
                    }
                }
            }

            initRecyclerListener()

            // Items get 10 dp between cells and 10 dp on each of the four outer edges, converted
            // to pixels for the current display.
            val decoration = GridSpacingItemDecoration(4, Utils.dpToPx(it.context, 10f))
            decoration.setEdgeSpacing(it, Utils.dpToPx(it.context, 10f), Utils.dpToPx(it.context, 10f), Utils.dpToPx(it.context, 10f), Utils.dpToPx(it.context, 10f))
            it.addItemDecoration(decoration)
        }
    }


    private fun initRecyclerListener() {

        binding?.recyclerView?.let {
            it.stopScroll()
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }

                // The span index cache is cleared on every scroll, so span positions are
                // recomputed after the item list changes.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = it.layoutManager as GridLayoutManager
                    layoutManager.spanSizeLookup.invalidateSpanIndexCache()
                }
            })
        }
    }

    private fun scrollToTop() {
        // Scrolls to y 1, which is below the 300 threshold, so the arrow hides once the scroll
        // arrives.
        binding?.scrollView?.smoothScrollTo(0, 1)
    }

    /**
     * Passes the adapter's list and numberItems to the view model, then redraws the whole grid.
     * Callers use this after any change to numberItems.
     */
    private fun submitItems() {
        viewModel.updateItems(adapter.items, numberItems)
        adapter.notifyDataSetChanged()
    }


    /**
     * Copies the drawn numbers joined by commas. Nothing is copied and no toast appears while none
     * are drawn.
     */
    fun onCopyClick(v: View) {
        val copyText = selectedNumbers.joinToString(", ")

        if (!TextUtils.isEmpty(copyText)) {
            Utils.copyToClipboard(context, copyText)
            Utils.showToast(context, getString(R.string.copied_to_clipboard))
        }
    }

    /**
     * The keyboard is hidden first, so the generated result is not covered.
     */
    fun onGenerateClick(view: View) {
        Utils.hideKeyboard(context)

        generateNumbers()
    }

    fun onEmptyClick(v: View) {
    }

    /**
     * Only the dialog's OK button clears anything; cancel or dismiss leaves the current set
     * untouched.
     */
    fun onResetClick(v: View) {
        context?.let {
            MaterialDialog(it).show {
            message(R.string.erase_all)

            cancelable(true)

            positiveButton(android.R.string.ok) { dialog: MaterialDialog ->

                selectedNumbers.clear()
                numberItems.clear()

                binding?.recyclerView?.visibility = View.VISIBLE
                submitItems()
                binding?.resultsTextView?.text = ""
                // The labels return to their bare title with nothing after the colon.
                binding?.totalLabel?.text = StringBuffer().append(getString(R.string.total)).append(" : ").toString()
                binding?.averageLabel?.text = StringBuffer().append(getString(R.string.avg)).append(" : ").toString()
                binding?.summaryView?.visibility = View.VISIBLE
                binding?.placeholderView?.visibility = View.VISIBLE
                binding?.emptyView?.visibility = View.GONE

                // Clearing the flag here also lets the next tap start even if a run was in
                // progress.
                generating = false
            }

            negativeButton(android.R.string.cancel)
        }
    }
    }


    /**
     * Shares the same comma-joined text as copy, under the results title, and does nothing when no
     * numbers are drawn.
     */
    fun onShareClick(v: View) {
        val copyText = selectedNumbers.joinToString(", ")

        if (!TextUtils.isEmpty(copyText)) {
            Utils.shareText(context, getString(R.string.results_message_title),  copyText)
        }
    }


    override fun onKeyboardHeightChanged(keyboardHeight: Int, screenHeight: Int) {

        Logger.debug("onKeyboardHeightChanged height : $keyboardHeight")
        // A height of zero or less is treated as a closed keyboard, so focus is dropped from all
        // four fields.
        if (keyboardHeight <= 0) {
            binding?.minEditText?.clearFocus()
            binding?.maxEditText?.clearFocus()
            binding?.resultsEditText?.clearFocus()
            binding?.excludeEditText?.clearFocus()
        }
    }


    private fun generateNumbers() {

        if (generating) {
            return
        }

        generating = true

        // The fallbacks of 0, 1 and 1 match the ones the text watchers store for empty fields.
        val minValue = binding?.minEditText?.text?.toDigitString()?.toLongOrNull()?.toInt() ?: 0

        val maxValue = binding?.maxEditText?.text?.toDigitString()?.toLongOrNull()?.toInt() ?: 1

        val numberOfResults = binding?.resultsEditText?.text?.toDigitString()?.toLongOrNull()?.toInt() ?: 1

        val excludedNumbers: String = binding?.excludeEditText?.text?.toString()?.trim()!!

        Logger.debug("minValue : " + minValue + ", maxValue : " + maxValue + ", numberOfResults : " + numberOfResults + ", excludedNumbers : " + excludedNumbers)

        // Example with range 1 to 10: "3, x, 12, 3" yields 3 and 3. The x fails to parse and 12
        // lies outside the range. distinct below then reduces this to just 3.
        val excludedNumberList = excludedNumbers.split(",")
        var excludedNumberArrayList: MutableList<Int> = arrayListOf()

        for (numberString in excludedNumberList) {
            if (!TextUtils.isEmpty(numberString.trim())) {
                try {

                    val numberInt = numberString.trim().toIntOrNull()

                    Logger.debug("numberInt : $numberInt")
                    if (numberInt != null && numberInt in minValue..maxValue) {
                        excludedNumberArrayList.add(numberInt)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        excludedNumberArrayList = excludedNumberArrayList.distinct().toMutableList()
        Logger.debug("excludedNumberList : $excludedNumberArrayList")

        // size is max minus min, one less than the number of values in the inclusive range.
        // Example with 1 to 10 and 3 excluded: size 9, availableSize 9 − 1 = 8, then increment to
        // 9, the count of allowed values.
        val size = maxValue - minValue
        var availableSize = size - excludedNumberArrayList.size
        if (availableSize < Int.MAX_VALUE) {
            availableSize++
        }



        // The minimum must be strictly below the maximum, so equal bounds such as 5 and 5 are
        // rejected.
        if (minValue >= maxValue) {

            Utils.vibrate(context, 10L)
            Utils.showToast(context, getString(R.string.invalid_range_message))

            generating = false
            return
        }

        // This check applies only when repetitions are off. The inclusive range holds size + 1 values.
        if (!binding?.repetitionsCheckBox?.isChecked!! && size + 1 < numberOfResults) {

            Utils.vibrate(context, 10L)
            Utils.showToast(context, getString(R.string.not_enough_numbers_message))

            generating = false
            return
        }

        // A count of 0 is rejected. An empty field is not, because it falls back to 1.
        if (numberOfResults == 0) {

            Utils.vibrate(context, 10L)
            Utils.showToast(context,StringBuffer().append(getString(R.string.invalid_length_message)).append(" 0").toString())

            generating = false
            return

        }


        // Rejects a request for more results than there are allowed values in the inclusive
        // range. With repetitions on, one allowed value is enough.
        if (numberOfResults > availableSize && (availableSize == 0 || !binding?.repetitionsCheckBox?.isChecked!!)) {

            Logger.debug("numberOfResults >= size - excludedNumberList.size ::::: " + availableSize)
            Logger.debug("numberOfResults : " + numberOfResults + ", maxValue : " + maxValue + ", minValue : " + minValue + ", excludedNumberList.size : " + excludedNumberArrayList.size)

            Utils.vibrate(context, 10L)
            Utils.showToast(context, getString(R.string.too_many_results_message))

            generating = false
            return
        }

        // A new shuffle happens only at the start of a fresh set, so colors stay consistent while
        // one set grows across taps.
        if (numberItems.size == 0) {
            colors = listOf(
                R.color.black,
                R.color.grey_major,
                R.color.white,
                R.color.grey000,
                R.color.banana_yellow,
                R.color.red_major,
                R.color.red_minor,
                R.color.violet_major,
                R.color.violet_minor,
                R.color.green_major,
                R.color.green_minor,
                R.color.olive_minor
            ).shuffled()
        }

        // Shows the pending state with a question mark while numbers are drawn.
        binding?.placeholderView?.visibility = View.GONE
        binding?.emptyView?.visibility = View.VISIBLE
        binding?.placeholderText?.text = "?"
        binding?.inputLayout?.setError(null)

        launchGeneration(minValue, maxValue, numberOfResults, excludedNumberArrayList);
    }



    /**
     * Drawing runs on the default dispatcher, and the view updates are switched back to the main
     * thread afterwards.
     */
    private fun launchGeneration(minValue: Int, maxValue: Int, numberOfResults: Int, excludedNumberList: List<Int>) {

        CoroutineScope(Dispatchers.Default).launch {

            // The last item stands in when the count is already reached and nothing new is drawn.
            var dataItem = numberItems.lastOrNull() ?: NumberData()

            // Runs until the requested count is reached. A set already at its count draws nothing,
            // and dataItem stays the last item.
            while (selectedNumbers.size < numberOfResults) {

                val item = Utils.randomInt(minValue, maxValue)
                Logger.debug("item : " + item)
                // With repetitions off, a value already drawn in this set is drawn again.
                if (!binding?.repetitionsCheckBox?.isChecked!! && selectedNumbers.contains(item)
                ) {
                    continue
                } else if (excludedNumberList.contains(item)) {

                    // Inclusive count of the range, for example 10 for 1 to 10. Here the range is
                    // not reduced to the excluded values that lie in it.
                    val size = maxValue - minValue + 1
                    Logger.debug("size : $size")
                    Logger.debug("excludedNumberList.size : " + excludedNumberList.size)
                    Logger.debug("size - excludedNumberList.size : " + (size - excludedNumberList.size))

                    // A drawn number that is excluded is retried as long as enough non-excluded
                    // values remain in the inclusive range, or any remain with repetitions on.
                    // Otherwise the loop stops early instead of spinning forever.
                    if (binding?.repetitionsCheckBox?.isChecked == true || numberOfResults <= size - excludedNumberList.size) {
                        continue
                    }

                    Logger.debug("numberOfResults >= size - excludedNumberList.size")
                    break
                } else {

                    selectedNumbers.add(item)

                    val numberData: NumberData = NumberData()
                    // Colors are used in cycle order. With 12 colors, the 13th item finds size 12
                    // and takes index 0 again.
                    var colorPosition: Int = numberItems.size % colors.size
                    if (colorPosition >= colors.size) {
                        colorPosition = colors.random()
                    }
                    numberData.setColor(colors[colorPosition])
                    numberData.setNumber(item)
                    numberItems.add(numberData)

                    // With generate-at-once off, each tap adds a single number and stops. dataItem
                    // becomes that number, so its color and value drive the display.
                    if (binding?.generateAtOnceCheckBox?.isChecked == false) {
                        dataItem = numberData
                        break
                    }
                }
            }

            // Switches to the main dispatcher because animateResult touches views and starts
            // animators.
            withContext(Dispatchers.Main) {
                animateResult(numberOfResults, dataItem)
            }
        }
    }


    private fun animateResult(
        numberOfResults: Int, dataItem: NumberData
    ) {

        // One-at-a-time mode tints the background with the new number's color. Otherwise it uses
        // the color next in the cycle after the last item.
        if (binding?.generateAtOnceCheckBox?.isChecked == false) {
            binding?.backgroundImageView?.setColorFilter(ContextCompat.getColor(requireContext(), dataItem.getColor()))
        } else {
            var colorPosition = numberItems.size % colors.size
            if (colorPosition >= colors.size) {
                colorPosition = colors.random()
            }
            binding?.backgroundImageView?.setColorFilter(ContextCompat.getColor(requireContext(), colors[colorPosition]))
        }

        animatorSet = AnimatorSet()

        val rotation = ObjectAnimator.ofFloat(binding?.generateIcon, "rotation", 0f, 360f).apply {
            duration = 300
            interpolator = accelerateInterpolator
        }

        val scaleX = ObjectAnimator.ofFloat(binding?.generateIcon, "scaleX", 0.2f, 1f).apply {
            duration = 300
            interpolator = overshootInterpolator
        }

        val scaleY = ObjectAnimator.ofFloat(binding?.generateIcon, "scaleY", 0.2f, 1f).apply {
            duration = 300
            interpolator = overshootInterpolator
        }

        // Alpha runs from 1 to 1, so the overlay stays fully opaque for the 300 ms it plays.
        val alpha = ObjectAnimator.ofFloat(binding?.overlay, "alpha", 1f, 1f).apply {
            duration = 300
        }

        // The rotation plays first, then the two scales and the alpha together, about 600 ms in
        // all.
        animatorSet?.play(scaleX)?.with(scaleY)?.with(alpha)?.after(rotation)
        animatorSet?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                // The update is posted to the main looper, so it runs after the end callback has
                // returned.
                Handler(Looper.getMainLooper()).post {
                    updateAfterAnimation(
                        numberOfResults, dataItem
                    )
                }
            }

            override fun onAnimationPause(animation: Animator) {
                super.onAnimationPause(animation)
            }

            override fun onAnimationRepeat(animation: Animator) {
                super.onAnimationRepeat(animation)
            }

            override fun onAnimationResume(animation: Animator) {
                super.onAnimationResume(animation)
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)

            }

        })

        animatorSet?.start()

    }


    private fun updateAfterAnimation(
        numberOfResults: Int,
        dataItem: NumberData
    ) {

        // The listeners are removed before cancel, so the cancel cannot send this set's end
        // callback again and post a second update.
        animatorSet?.removeAllListeners()
        animatorSet?.cancel()

        // One-at-a-time mode also shows the newest value in the placeholder. Both branches then
        // refresh the grid and make it visible.
        if (binding?.generateAtOnceCheckBox?.isChecked == false) {

            binding?.placeholderText?.text = dataItem.getNumber().toString()

            submitItems()

            binding?.recyclerView?.visibility = View.VISIBLE
        } else {

            submitItems()

            binding?.recyclerView?.visibility = View.VISIBLE
        }

        // Once the set holds the requested count, the pending view and the summary view are
        // hidden.
        if (selectedNumbers.size == numberOfResults) {
            binding?.emptyView?.visibility = View.GONE
            binding?.summaryView?.visibility = View.GONE
        }

        // The result text, total and average are all computed from selectedNumbers. They therefore
        // include numbers drawn on earlier taps of the same set.
        binding?.resultsTextView?.text = selectedNumbers.joinToString(", ")
        binding?.totalLabel?.text = StringBuffer()
            .append(getString(R.string.total))
            .append(" : ")
            .append(Utils.formatNumber(selectedNumbers.sum()))
            .toString()
        // The average divides by how many numbers are drawn so far. For example, 3 and 7 give 5.
        binding?.averageLabel?.text = StringBuffer()
            .append(getString(R.string.avg))
            .append(" : ")
            .append(Utils.formatDecimal(selectedNumbers.sum().toDouble() / selectedNumbers.size))
            .toString()

        generating = false
    }

}
