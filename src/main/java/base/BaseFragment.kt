package base

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KClass

/**
 * Fragment of a screen: inflates [layoutId], binds it with B (a class built from the root view) and calls
 * [onInitialize] once the view exists.
 */
abstract class BaseFragment<VM : ViewModel, B : Any>(
    @LayoutRes layoutId: Int, private val viewModelClass: KClass<VM>) : Fragment(layoutId) {

    var binding: B? = null

    val viewModel: VM by lazy { ViewModelProvider(this).get(viewModelClass.java) }

    var isLoaded = false

    abstract fun onInitialize(savedInstanceState: Bundle?)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        @Suppress("UNCHECKED_CAST")
        val bindingClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1] as Class<B>
        binding = bindingClass.getConstructor(View::class.java).newInstance(view)

        onInitialize(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Joins each control of the layout whose tag names a handler, fun name(v: View), to that handler.
     */
    fun bindClickHandlers() {
        fun join(view: View) {
            (view.tag as? String)?.let { name ->
                val handler = javaClass.getMethod(name, View::class.java)
                view.setOnClickListener { handler.invoke(this, it) }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) join(view.getChildAt(i))
            }
        }
        view?.let { join(it) }
    }

    /**
     * Whether the fragment is shown to the user.
     */
    @Suppress("DEPRECATION")
    fun isShownToUser(): Boolean = isAdded && !isHidden && userVisibleHint
}
