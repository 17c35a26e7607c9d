package cz.symerex.symerex.auth

import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import cz.symerex.symerex.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BiometricsController (private val owner: FragmentActivity) {

    companion object {
        /**
         * The same authenticator set is used for the capability check and for the prompt, so they
         * stay consistent.
         */
        private const val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG
    }

    /**
     * Returns true on success and false when the prompt reports an error. Returns null
     * when strong biometrics can't be used at all.
     */
    suspend fun authenticate():  Boolean? {
        val biometricManager = BiometricManager.from(owner)
        // The continuation must be resumed exactly once, because a second resume throws.
        return suspendCoroutine{
            when (biometricManager.canAuthenticate(authenticators)) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    instanceOfBiometricPrompt(object :  BiometricPrompt.AuthenticationCallback() {

                        // The prompt can report several results; the continuation is resumed only once
                        private var resumed = false

                        private fun resumeOnce(value: Boolean) {
                            if (resumed) return
                            resumed = true
                            it.resume(value)
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            Log.d("AUTH", "$errorCode :: $errString")
                            resumeOnce(false)
                        }

                        // This runs for each rejected attempt while the prompt stays open, so the
                        // user may retry; the result waits for success or an error.
                        override fun onAuthenticationFailed() {
                            Log.d("AUTH", "Authentication failed for an unknown reason")
                        }

                        override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult
                        ) {
                            Log.d("AUTH", "Authentication was successful")
                            resumeOnce(true)
                        }
                    }).authenticate(getPromptInfo())
                }

                // error -  we need to handle it
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    it.resume(null)
                }

                // It can be handle aka onboarding phase
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ,BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> {
                    it.resume(null)
                }

                // needs user action
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    it.resume(null)
                }

                // errors - we need to handle it
                else-> {
                    it.resume(null)
                }
            }
        }
    }

    private fun instanceOfBiometricPrompt(callback: BiometricPrompt.AuthenticationCallback): BiometricPrompt {
        // Callbacks arrive on the main executor, so the resumed flag is only touched from one
        // thread.
        val executor = ContextCompat.getMainExecutor(owner)
        return BiometricPrompt(owner, executor, callback)
    }

    //region promptInfo
    private fun getPromptInfo(): BiometricPrompt.PromptInfo {
        // Tapping the negative button reports onAuthenticationError, which resumes with false.
        return  BiometricPrompt.PromptInfo.Builder()
                .setTitle(owner.getString(R.string.auth_biometric_prompt_title))
                .setSubtitle(owner.getString(R.string.auth_biometric_prompt_subtitle))
                .setDescription(owner.getString(R.string.auth_biometric_prompt_description))
                .setNegativeButtonText(owner.getString(R.string.auth_biometric_prompt_negative))
                .setAllowedAuthenticators(authenticators)
                .build()
    }

    //endregion
}
