/*
 * Click handler that opens the editor for its room by storing the room id.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Room

private class RoomEditClick(
    private val r: Room,
    private val edit: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() { edit.value = r.id }
}
