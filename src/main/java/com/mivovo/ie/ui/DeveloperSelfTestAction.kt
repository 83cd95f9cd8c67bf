/*
 * Each invocation launches a coroutine in the given scope that awaits Cloud.blockStoreSelfTest and
 * puts its result into bsState.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Cloud
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the block store self-test and shows its result.
internal class DeveloperSelfTestAction(
    private val scope: CoroutineScope,
    private val bsState: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            val result = Cloud.blockStoreSelfTest()
            // Set only after the self-test returns, so earlier text stays visible meanwhile.
            bsState.value = result
        }
    }
}
