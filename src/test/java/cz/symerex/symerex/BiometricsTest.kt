/*
 * Checks the NativeWrapper biometric call against Robolectric's biometric shadows. Before each
 * test the device reports strong biometrics it can use. Each test then acts on the open prompt and
 * checks the Boolean the call returns.
 */
package cz.symerex.symerex

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class BiometricsTest : AppTest() {
    private val biometrics get() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))

    @Before
    fun enrolStrongBiometrics() {
        biometrics.setCanAuthenticate(true)
        biometrics.setAuthenticatorType(BIOMETRIC_STRONG)
    }

    /**
     * Starts the call in the background and waits until a prompt is showing, because user acts on
     * the current prompt session. It then waits for the call to finish and returns its answer.
     */
    private fun MainActivity.authenticate(user: () -> Unit): Any? {
        val answer = startBridge("authenticateWithBiometrics")
        idleUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        user()
        idleUntil { answer.isDone }
        return answer.get()
    }

    @Test
    fun successfulBiometricsAnswerTrue() {
        assertEquals(true, launchMain().authenticate { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
    }

    @Test
    fun rejectedAttemptCanBeRetriedWhileThePromptStaysOpen() {
        // One failed attempt does not end the call; the later success decides it.
        val answer = launchMain().authenticate {
            ShadowBiometricPrompt.failCurrentSessionOnce()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }
        assertEquals(true, answer)
    }

    @Test
    fun promptErrorAnswersFalse() {
        val cancelled = BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
        assertEquals(false, launchMain().authenticate { ShadowBiometricPrompt.authenticateCurrentSessionWithError(cancelled, "Cancelled") })
    }

    @Test
    fun noUsableStrongBiometricsAnswersFalseWithoutAPrompt() {
        // Overrides the setup so no usable biometrics are reported; the call must then answer
        // without ever opening a prompt.
        biometrics.setCanAuthenticate(false)
        assertEquals(false, launchMain().callBridge("authenticateWithBiometrics"))
        assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt())
    }
}
