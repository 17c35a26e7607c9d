/*
 * Keeps screen state in a MutableStateFlow and publishes it as a read-only Flow; update replaces
 * the state with the result of a transform applied to the current value. The extensions below map
 * that flow to one or two properties.
 */
package cz.symerex.symerex.common.vm

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.reflect.KProperty1

abstract class BaseStateViewModel<S : VmState>(
    initialState: S,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel(defaultDispatcher) {

    private val stateFlow = MutableStateFlow(initialState)

    val state: Flow<S> = stateFlow

    fun update(body: S.() -> S) {
        stateFlow.value = stateFlow.value.body()
    }

    protected fun lastState() = stateFlow.value
}

/**
 * distinctUntilChanged drops repeats, so a state change that leaves the property at 3 emits
 * nothing on this flow.
 */
fun <S : VmState, R> BaseStateViewModel<S>.get(prop: KProperty1<S, R>): Flow<R> =
    state
        .map { prop.invoke(it) }
        .distinctUntilChanged()

fun <S : VmState, R1, R2> BaseStateViewModel<S>.getStateProperties(
    prop1: KProperty1<S, R1>,
    prop2: KProperty1<S, R2>
): Flow<Pair<R1, R2>> =
    state
        .map { prop1.invoke(it) to prop2.invoke(it) }
        .distinctUntilChanged()
