package cz.symerex.symerex.googlepay

import androidx.activity.ComponentActivity
import org.koin.dsl.module

/**
 * Not created at start: the controller is built on first request, when a ComponentActivity can be
 * resolved.
 */
val paymentModule = module(createdAtStart = false){
    // One shared controller, tied to the activity resolved when it was first built.
    single<PaymentController> {
        PaymentControllerImpl(get<ComponentActivity>())
    }
}
