/*
 * Suspending role change to MEMBER for one person; a non-null setRole result reaches done as Bad,
 * otherwise a Good line.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Sharing

internal class MakeMember(
    private val done: (Pair<String, Tone>?) -> Unit,
    private val person: Sharing.Person,
) {
    suspend fun run() = done(
        Sharing.setRole(person.uid, Sharing.Role.MEMBER)?.to(Tone.Bad)
            ?: (person.name + " is a member now.").to(Tone.Good),
    )
}
