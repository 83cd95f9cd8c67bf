/*
 * Provides small getters and setters over Compose MutableState values that the delete-account and
 * enter-code dialogs share, plus the confirm action that performs a delete. The confirm action
 * raises busy and clears error before calling the cloud. Its callback then lowers busy and stores
 * the returned message.
 */
package com.mivovo.ie.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Cloud

internal fun deleteDialogPassword(p: MutableState<String>): String = p.value

internal fun deleteDialogSetError(error: MutableState<String?>, msg: String?) {
    error.value = msg
}

internal fun deleteDialogSetBusy(busy: MutableState<Boolean>, b: Boolean) {
    busy.value = b
}

internal fun deleteDialogSetPassword(password: MutableState<String>, s: String) {
    password.value = s
}

internal fun enterCodeValue(v: MutableState<String>): String = v.value

internal fun enterCodeSetValue(v: MutableState<String>, s: String) {
    v.value = s
}

internal fun enterCodeSetLost(lost: MutableState<Boolean>, b: Boolean) {
    lost.value = b
}

// Deletes the account with the typed password. Only runs when the context is
// an Activity. On success (no error message) the dialog is dismissed,
// otherwise the message is shown.
internal class DeleteDialogConfirm(private val ctx: Context, private val busy: MutableState<Boolean>, private val error: MutableState<String?>, private val password: MutableState<String>, private val onDismiss: () -> Unit): () -> Unit {
    override fun invoke() {
        // If the context is not an Activity, this returns before busy or error change, so the
        // dialog stays as it was.
        val a = ctx as? Activity ?: return
        deleteDialogSetBusy(busy, true)
        // Clearing the error here stops a message from an earlier failed attempt from showing
        // while this attempt runs.
        deleteDialogSetError(error, null)
        Cloud.deleteAccount(a, deleteDialogPassword(password)) { msg ->
            deleteDialogSetBusy(busy, false)
            deleteDialogSetError(error, msg)
            if (msg == null) {
                onDismiss()
            }
        }
    }
}
