/*
 * Turns the stored session setting into an observable sign-in status for the activity. The status
 * starts as Unknown. It can change only after the lifecycle this object observes dispatches
 * onCreate, and outside code can read it only through the read-only StateFlow.
 */
package cz.symerex.symerex

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.russhwolf.settings.coroutines.FlowSettings
import cz.symerex.symerex.common.vm.BaseViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tells the auth session status from the session the app has stored, once the activity is created.
 */
class MainActivityViewModel(private val settings: FlowSettings) : BaseViewModel(), DefaultLifecycleObserver {

    private val status = MutableStateFlow<AuthSessionStatus>(AuthSessionStatus.Unknown)

    val authSessionStatus: StateFlow<AuthSessionStatus> = status

    override fun onCreate(owner: LifecycleOwner) {
        // Every later change to the setting is followed: a null string gives SignedOut and any
        // other value gives SignedIn.
        collect(settings.getStringOrNullFlow(SESSION_KEY)) { session ->
            status.value = if (session == null) AuthSessionStatus.SignedOut else AuthSessionStatus.SignedIn
        }
    }

    private companion object {
        const val SESSION_KEY = "auth_session"
    }
}
