/*
 * Turns a one-permission result launcher, registered at construction, into a suspending request.
 * Callers meet on the main thread, where the single deferred is either joined while it is still
 * open or replaced by a new one just before launching. The launcher's callback completes it with
 * the user's answer. After dispose the launcher is unregistered and can't be used again.
 */
package cz.symerex.symerex.util

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks for one permission. It must be made before the activity starts, because that is when the
 * activity accepts result registrations.
 */
class PermissionRequestContract(private val permission: String, private val activity: ComponentActivity) {

    // Touched only on the main thread. Callers that ask while a request is open share its answer.
    private var answer: CompletableDeferred<Boolean>? = null

    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        answer?.complete(granted)
    }

    /**
     * Suspends until the user answers; true at once when the permission is already granted.
     */
    suspend fun requestPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
        return withContext(Dispatchers.Main) {
            // A completed deferred is never reused, so every call after an answer asks again.
            answer?.takeIf { it.isActive } ?: CompletableDeferred<Boolean>().also {
                answer = it
                launcher.launch(permission)
            }
        }.await()
    }

    fun dispose() {
        launcher.unregister()
    }
}
