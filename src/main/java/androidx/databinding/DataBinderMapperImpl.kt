/*
 * Maps a layout id to the binding that wraps its inflated root: only activity_native_components
 * and fragment_qr_scanner get one, and any other id gets null. The multi-root, tag and BR lookups
 * always answer null or 0.
 */
package androidx.databinding

import android.view.View
import cz.symerex.symerex.R
import cz.symerex.symerex.databinding.ActivityNativeComponentsBinding
import cz.symerex.symerex.databinding.FragmentQrScannerBinding

/**
 * What the data-binding compiler generates: DataBindingUtil looks this class up by name and asks
 * it for the binding of each inflated layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.activity_native_components -> ActivityNativeComponentsBinding(component, view)
            R.layout.fragment_qr_scanner -> FragmentQrScannerBinding(component, view)
            else -> null
        }

    /**
     * Layouts inflated with several roots are never bound.
     */
    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(id: Int): String? = null
}
