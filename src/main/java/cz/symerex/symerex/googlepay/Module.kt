package cz.symerex.symerex.googlepay

import androidx.activity.ComponentActivity
import org.koin.dsl.module

/**
 * Not created at start: the controller is built on first request, when a ComponentActivity can be
 * resolved.
 */
val paymentModule = module(createdAtStart = false){
    // A controller for each request, tied to the activity registered when it is built.
    factory<PaymentController> {
        PaymentControllerImpl(get<ComponentActivity>())
    }
}
