package cz.symerex.symerex.common.vm

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

abstract class BaseStateViewModel<S : VmState>(
    initialState: S,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel(defaultDispatcher) {

    private val stateFlow = MutableStateFlow(initialState)

    val state: Flow<S> = stateFlow

    /**
     * StateFlow skips values equal to the current one, so returning an equal state emits nothing.
     */
    fun update(body: S.() -> S) {
        stateFlow.value = stateFlow.value.body()
    }

    protected fun lastState() = stateFlow.value
}
