package androidx.databinding

/**
 * What the data-binding compiler generates for binding adapters; this app has none.
 */
interface DataBindingComponent
