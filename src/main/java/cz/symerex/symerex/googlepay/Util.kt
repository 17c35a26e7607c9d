/*
 * Serializes a Google Pay launcher result into a JSON string. A completed result gives the payment
 * method id and card country, a failure gives the error message and code, and a cancellation gives
 * fixed error text. GenericGooglePayError has the same error shape.
 */
package cz.symerex.symerex.googlepay

import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher
import org.json.JSONObject

fun GooglePayPaymentMethodLauncher.Result.toDomainJson(): String {
    val obj = JSONObject()
    when (this) {
        is GooglePayPaymentMethodLauncher.Result.Completed ->
        {
            this.paymentMethod.let {
                obj.put("id", it.id)
                // If card is null, put with a null value removes the key, so cardCountry is left
                // out.
                obj.put("cardCountry", it.card?.country)
            }
        }
        is GooglePayPaymentMethodLauncher.Result.Failed -> {
            obj.put("error", this.error.message)
            obj.put("errorCode", this.errorCode)
        }
        GooglePayPaymentMethodLauncher.Result.Canceled -> {
            obj.put("error", "Transaction has been cancelled")
        }
    }

    return obj.toString()
}

val GenericGooglePayError: String
    get() {
        val obj = JSONObject()
        obj.put("error", "There has been unknown error during the payment.")
        return obj.toString()
    }
