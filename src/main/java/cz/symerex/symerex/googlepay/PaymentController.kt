/*
 * Callers init the launcher, check whether Google Pay is available, then suspend in pay until the
 * result arrives.
 */
package cz.symerex.symerex.googlepay

import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher

interface PaymentController {
    fun isGooglePayAvailable(): Boolean?
    fun init(merchantCountryCode: String, merchantName:String, isTest: Boolean)

    suspend fun pay(amount:Int, currency:String): GooglePayPaymentMethodLauncher.Result
}
