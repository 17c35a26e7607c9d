// Stand-in for the payment SDK's configuration (a billing service): with no payment server there is
// nothing to configure.
package com.stripe.android

import android.content.Context

object PaymentConfiguration {
    /**
     * Nothing is stored, and the publishable key is ignored.
     */
    fun init(context: Context, publishableKey: String) = Unit
}
