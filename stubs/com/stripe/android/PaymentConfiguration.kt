// Stand-in for the payment SDK's configuration (a billing service): it keeps the publishable key.
package com.stripe.android

import android.content.Context

object PaymentConfiguration {
    var publishableKey: String? = null
        private set

    fun init(context: Context, publishableKey: String) {
        this.publishableKey = publishableKey
    }
}
