/*
 * Forwards reset progress messages into msg, ignoring nulls so the last shown text stays.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class ResetMessageHandler(
    private val msg: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(
        message: String?,
    ) {
        message?.let { msg.value = it }
    }
}
