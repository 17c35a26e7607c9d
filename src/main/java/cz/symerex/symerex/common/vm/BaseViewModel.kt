/*
 * Gives ViewModel subclasses coroutine helpers that all launch into viewModelScope, so their work
 * is cancelled when the ViewModel is cleared; launchOnIO and collect run on the constructor's
 * dispatcher (IO by default), while launchOnMain runs on Main.
 */
package cz.symerex.symerex.common.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Base ViewModel for all ViewModels
 */
abstract class BaseViewModel(private val defaultDispatcher: CoroutineDispatcher = Dispatchers.IO) : ViewModel(), KoinComponent {

    /**
     * The body runs on the default dispatcher, not Main. Cancelling the returned Job stops the
     * collection.
     */
    protected fun <T> collect(state: Flow<T>, body: (T) -> Unit): Job = launchOnIO {
        state.collect { body(it) }
    }

    protected fun launchOnIO(block: suspend CoroutineScope.() -> Unit): Job = launch(defaultDispatcher, block)

    protected fun launchOnMain(block: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.Main, block)

    /**
     * With the empty default context, the scope's own dispatcher is kept.
     */
    private fun launch(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
        viewModelScope.launch(context) {
            block.invoke(this)
        }
}
