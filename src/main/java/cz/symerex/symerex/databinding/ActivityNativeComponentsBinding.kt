package cz.symerex.symerex.databinding

import android.view.View
import androidx.databinding.DataBindingComponent

/**
 * The binding of activity_native_components, in place of the one the data-binding compiler makes.
 */
class ActivityNativeComponentsBinding(component: DataBindingComponent?, root: View) : ViewIdBinding(component, root)
