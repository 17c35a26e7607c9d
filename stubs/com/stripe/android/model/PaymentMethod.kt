// Stand-in for the payment SDK's payment method (a billing service), with the fields the app reads.
package com.stripe.android.model

data class PaymentMethod(val id: String?, val card: Card?) {
    data class Card(val country: String?)
}
