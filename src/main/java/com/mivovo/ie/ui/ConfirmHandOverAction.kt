/*
 * Callback that clears the confirmation state, then hands the home over to the given person inside
 * the supplied coroutine scope.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmHandOverAction(
    private val scope: CoroutineScope,
    private val confirm: MutableState<String?>,
    private val done: (Pair<String, Tone>) -> Unit,
    private val person: Sharing.Person
) : () -> Unit {
    override fun invoke() {
        confirm.value = null
        scope.launch {
            val err = Sharing.handOver(person.uid)
            // A non-null error string is reported with Bad; null means success and yields a Good
            // message naming the new owner.
            done(if (err != null) Pair(err, Tone.Bad) else Pair("${person.name} owns the home now.", Tone.Good))
        }
    }
}
