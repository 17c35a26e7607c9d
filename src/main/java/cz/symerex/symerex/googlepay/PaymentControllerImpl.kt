/*
 * Wraps Stripe's Google Pay launcher for a single activity and turns its callback result into a
 * suspending call. init builds the launcher, and the launcher's ready callback fills isReady. pay
 * stores a one-shot callback and presents the payment sheet. The coroutine resumes when the
 * launcher's result callback forwards the result to that stored callback.
 */
package cz.symerex.symerex.googlepay

import android.util.Log
import androidx.activity.ComponentActivity
import com.stripe.android.googlepaylauncher.GooglePayEnvironment
import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PaymentControllerImpl(private val activity: ComponentActivity): PaymentController {
    override fun isGooglePayAvailable(): Boolean? {
        return this.isReady
    }

    private var launcher: GooglePayPaymentMethodLauncher? = null
    /**
     * Null until the launcher's ready callback reports, then true or false.
     */
    private var isReady: Boolean? = null
    /**
     * Non-null only while a pay call is waiting, which keeps payments from overlapping.
     */
    private var resultCallback: ((GooglePayPaymentMethodLauncher.Result) -> Unit)? = null

    override fun init(merchantCountryCode: String, merchantName: String, isTest: Boolean) {
        launcher = createLauncher(
            environment = if (isTest) GooglePayEnvironment.Test else GooglePayEnvironment.Production,
            merchantCountryCode, merchantName
        )
    }

    private fun createLauncher(
        environment: GooglePayEnvironment,
        merchantCountryCode: String,
        merchantName:String
    ): GooglePayPaymentMethodLauncher {
        return GooglePayPaymentMethodLauncher(
            activity = activity,
            config =
                GooglePayPaymentMethodLauncher.Config(
                environment = environment,
                merchantCountryCode = merchantCountryCode,
                merchantName = merchantName
            ),
            readyCallback = { isReady = it },
            resultCallback = { result ->
                resultCallback?.let {
                    // Forwards the result to the waiting pay call, or only logs it if no pay call
                    // is waiting.
                    it(result)
                } ?: Log.e("PaymentController", "No result callback registered")
            }
        )
    }

    override suspend fun pay(amount: Int, currency: String): GooglePayPaymentMethodLauncher.Result {
        val localLauncher = launcher ?: throw IllegalArgumentException("The payment launcher has not been initialized")

        // Only one payment may be pending, so a second concurrent call throws
        // IllegalArgumentException.
        require(resultCallback == null)  {
            "Another init function is already running"
        }

        // The callback clears itself before resuming, so the next pay call passes the check above.
        return suspendCoroutine { cont ->
            resultCallback = {
                resultCallback = null
                cont.resume(it)
            }
            localLauncher.present(
                currencyCode = currency,
                amount = amount
            )
        }
    }
}
