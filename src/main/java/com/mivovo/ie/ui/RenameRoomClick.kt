/*
 * Click handler that saves a room rename, trimming the draft and ignoring blank input, then always
 * closes the editor.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.HomeStore

internal class RenameRoomClick(
    private val id: String,
    private val v: MutableState<String>,
    private val edit: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        if (v.value.isNotBlank()) HomeStore.renameRoom(id, v.value.trim())
        edit.value = null
    }
}
