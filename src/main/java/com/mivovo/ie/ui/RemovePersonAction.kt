/*
 * Callback that removes the given person inside the supplied coroutine scope and reports the
 * outcome through done.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemovePersonAction(
    private val scope: CoroutineScope,
    private val done: (Pair<String, Tone>) -> Unit,
    private val person: Sharing.Person
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val err = Sharing.remove(person.uid)
            // A null error means success, giving a Good message naming the person.
            done(if (err != null) Pair(err, Tone.Bad) else Pair("${person.name} was removed.", Tone.Good))
        }
    }
}
