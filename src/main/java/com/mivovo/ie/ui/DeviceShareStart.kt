/*
 * Click action that sets the sharing flag to true; nothing here sets it back.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class DeviceShareStart(
    private val sharing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { sharing.value = true }
}
