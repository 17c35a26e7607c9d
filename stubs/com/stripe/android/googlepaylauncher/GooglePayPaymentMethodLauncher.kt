// Stand-in for the payment SDK's Google Pay launcher (a billing service). It answers unpaid: Google
// Pay is not ready, and present() fails, unless a test's own call sets readyToPay and sheetResult.
package com.stripe.android.googlepaylauncher

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.stripe.android.model.PaymentMethod

enum class GooglePayEnvironment { Test, Production }

class GooglePayPaymentMethodLauncher(
    private val activity: ComponentActivity,
    config: Config,
    readyCallback: (Boolean) -> Unit,
    private val resultCallback: (Result) -> Unit,
) {
    private val isReady = readyToPay

    init {
        // The callback runs during construction, whereas Stripe's launcher reports readiness
        // later, once Google Pay has answered.
        readyCallback(isReady)
    }

    /** Shows the Google Pay sheet; what it returns reaches resultCallback on the main thread. */
    fun present(currencyCode: String, amount: Int) {
        check(isReady) { "Google Pay is not ready on this device" }
        // The sheet's result returns through the activity, which can't take it once destroyed.
        check(!activity.isDestroyed) { "The activity of this launcher is destroyed" }
        val result = sheetResult
        ContextCompat.getMainExecutor(activity).execute { resultCallback(result) }
    }

    data class Config(
        val environment: GooglePayEnvironment,
        val merchantCountryCode: String,
        val merchantName: String,
    )

    sealed class Result {
        data class Completed(val paymentMethod: PaymentMethod) : Result()
        data class Failed(val error: Throwable, val errorCode: Int) : Result()
        object Canceled : Result()
    }

    companion object {
        /** Set only by a test's own call: whether launchers made from now on report Google Pay ready. */
        var readyToPay = false

        /** Set only by a test's own call: what the sheet returns. */
        var sheetResult: Result = Result.Canceled
    }
}
