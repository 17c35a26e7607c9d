/*
 * Gives fragments a coroutine scope on the main dispatcher that is tied to the view's lifetime,
 * plus a collect helper that launches flow collectors in that scope.
 */
package cz.symerex.symerex.common.ui

import androidx.fragment.app.Fragment
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

abstract class BaseFragment : Fragment(), CoroutineScope {

    private val baseJob = SupervisorJob()
    override val coroutineContext: CoroutineContext = baseJob + Dispatchers.Main

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels only the children, so the supervisor job stays active and a recreated view can
        // launch new collectors.
        baseJob.cancelChildren(CancellationException("BaseFragment scope is cancelled onDestroyView"))
    }

    protected fun <T> collect(state: Flow<T>, body: suspend (T) -> Unit) = launch {
        state.collect { if (isAdded) body(it) }
    }

    open fun onBackPressed(): Boolean {
        return false
    }

}
