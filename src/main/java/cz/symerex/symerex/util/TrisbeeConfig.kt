/*
 * Build-type flags as constants, the debug flag and its negation, plus the Google Pay setting.
 */
package cz.symerex.symerex.util

import cz.symerex.symerex.BuildConfig

object TrisbeeConfig {
    const val isDebug = BuildConfig.DEBUG
    const val isRelease = !BuildConfig.DEBUG

    object GooglePay {
        /** A placeholder setting, not a real publishable key. */
        const val stripePublicKey = "pk_test_placeholder"
    }
}
