/*
 * Clears the device pick by setting the shared pick state back to null.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AddActionSheetClearPick(
    private val pick: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pick.value = null
    }
}
