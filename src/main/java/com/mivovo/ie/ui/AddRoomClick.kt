/*
 * Click handler that sets the room edit state to an empty string.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AddRoomClick(
    private val edit: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() { edit.value = "" }
}
