/*
 * Click handler that closes any open room edit and records this room id as the one pending
 * deletion.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class DeleteRoomClick(
    private val id: String,
    private val edit: MutableState<String?>,
    private val deleting: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        edit.value = null
        deleting.value = id
    }
}
