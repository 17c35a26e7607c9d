package cz.symerex.symerex.common.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

abstract class BaseBindingFragment<Binding : ViewDataBinding> : BaseFragment() {

    private lateinit var _binding: Binding

    protected val binding get() = _binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return bindDatabinding(inflater, container, savedInstanceState).root
    }

    private fun bindDatabinding(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): Binding {
        // Not attached to the container here; the fragment manager adds the returned root itself.
        val inflated = DataBindingUtil.inflate<Binding>(inflater, getLayoutRes(), container, false)

        // Each new view replaces the binding, so a view recreated from the back stack is bound too.
        this._binding = inflated

        // Runs on every view creation, against the binding of the new view.
        binding.onCreateView(savedInstanceState)
        return inflated
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Must name a data-binding layout so that DataBindingUtil can inflate it.
     */
    protected abstract fun getLayoutRes(): Int

    abstract fun Binding.onCreateView(savedInstanceState: Bundle?)
}
