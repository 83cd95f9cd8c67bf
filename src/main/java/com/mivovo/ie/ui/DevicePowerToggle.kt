package com.mivovo.ie.ui

// Sends the opposite of the current power state.
internal class DevicePowerToggle(
    private val send: (String, String) -> Unit,
    private val on: Boolean,
) : () -> Unit { override fun invoke() { send("power", if (on) "0" else "1") } }
