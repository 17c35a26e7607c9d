/*
 * Checks the Google Pay bridge calls against a launcher whose readiness and sheet result are
 * static settings that AppTest resets after each test.
 */
package cz.symerex.symerex

import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher
import com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher.Result
import com.stripe.android.model.PaymentMethod
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class GooglePayTest : AppTest() {
    /**
     * The cast and parse fail the test when an answer isn't a JSON object string, and reprinting
     * removes whitespace differences.
     */
    private fun json(text: Any?) = JSONObject(text as String).toString()

    @Test
    fun googlePayIsAvailableWhenTheLauncherIsReadyAndPaysAfterTheActivityIsRecreated() {
        GooglePayPaymentMethodLauncher.readyToPay = true
        GooglePayPaymentMethodLauncher.sheetResult = Result.Completed(PaymentMethod("pm_1", null))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(true, main.get().callBridge("isGooglePayAvailable"))
        // recreate() builds a new MainActivity; paying through it checks that the payment path
        // still works after recreation.
        val recreated = main.recreate().get()
        assertEquals(json("""{"id":"pm_1"}"""), json(recreated.callBridge("payUsingGooglePay", 1990, "CZK")))
    }

    @Test
    fun payingAnswersTheJsonOfEachResultKind() {
        GooglePayPaymentMethodLauncher.readyToPay = true
        val activity = launchMain()
        // Pairs each result kind with the JSON the bridge must answer: the card country only when
        // a card is present, an error message plus code on failure, and a fixed message on cancel.
        val expected = mapOf(
            Result.Completed(PaymentMethod("pm_1", PaymentMethod.Card("CZ"))) to """{"id":"pm_1","cardCountry":"CZ"}""",
            Result.Completed(PaymentMethod("pm_2", null)) to """{"id":"pm_2"}""",
            Result.Failed(IllegalStateException("Declined"), 2) to """{"error":"Declined","errorCode":2}""",
            Result.Canceled to """{"error":"Transaction has been cancelled"}""",
        )
        for ((result, answer) in expected) {
            GooglePayPaymentMethodLauncher.sheetResult = result
            assertEquals(json(answer), json(activity.callBridge("payUsingGooglePay", 1990, "CZK")))
        }
    }

    @Test
    fun withoutGooglePayItIsUnavailableAndPayingAnswersTheGenericError() {
        // readyToPay keeps its reset value false here.
        val activity = launchMain()
        assertEquals(false, activity.callBridge("isGooglePayAvailable"))
        val answer = activity.callBridge("payUsingGooglePay", 1990, "CZK")
        assertEquals(json("""{"error":"There has been unknown error during the payment."}"""), json(answer))
    }
}
