/*
 * Callable that launches a role change to ADMIN for one person and hands the outcome to done, as
 * error text with Bad or a success line with Good.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Sharing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MakeAdmin(
    private val scope: CoroutineScope,
    private val done: (Pair<String, Tone>?) -> Unit,
    private val person: Sharing.Person,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // done runs inside the coroutine after setRole returns, not during invoke.
            done(
                Sharing.setRole(person.uid, Sharing.Role.ADMIN)?.to(Tone.Bad)
                    ?: (person.name + " is an admin now.").to(Tone.Good),
            )
        }
    }
}
