/*
 * Remove handler that only records the chosen person in shared state; it removes no one itself.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Sharing

internal class MembersScreenSelectPerson(
    private val p: Sharing.Person,
    private val person: MutableState<Sharing.Person?>,
) : () -> Unit {
    override fun invoke() {
        person.value = p
    }
}
