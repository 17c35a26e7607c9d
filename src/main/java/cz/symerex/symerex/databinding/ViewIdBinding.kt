/*
 * Fills in the binding base class for layouts with nothing to bind: zero observed fields, every
 * variable refused, no rebinding on changes and nothing ever pending. Subclasses only look up
 * views.
 */
package cz.symerex.symerex.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding

/**
 * A binding of a plain layout: its views are found by id, and it has no variables or expressions.
 */
abstract class ViewIdBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    override fun setVariable(variableId: Int, value: Any?) = false
    override fun executeBindings() = Unit
    override fun invalidateAll() = Unit
    override fun hasPendingBindings() = false
}
