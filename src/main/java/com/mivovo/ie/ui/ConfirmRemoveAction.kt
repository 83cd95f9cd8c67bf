/*
 * Arms the remove confirmation, then on invoke clears it and removes the person in a coroutine,
 * reporting through done.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun ConfirmRemoveAction(confirm: MutableState<String?>) {
    confirm.value = "remove"
}

internal class ConfirmRemoveAction(
    private val scope: CoroutineScope,
    private val confirm: MutableState<String?>,
    private val done: (Pair<String, Tone>) -> Unit,
    private val person: Sharing.Person
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the prompt closes without waiting for the removal to
        // finish.
        confirm.value = null
        scope.launch {
            val err = Sharing.remove(person.uid)
            done(if (err != null) Pair(err, Tone.Bad) else Pair("${person.name} was removed.", Tone.Good))
        }
    }
}
