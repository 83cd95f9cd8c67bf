package com.mivovo.ie.ui

/**
 * A prompt asking the user to act over Bluetooth, with an action label
 * and callbacks for tapping the action or hiding the prompt.
 */
class BluetoothAsk(val text: String?, val action: String,
                   val onTap: () -> Unit, val onHide: () -> Unit)
