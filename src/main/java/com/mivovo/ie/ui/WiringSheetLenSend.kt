/*
 * Stores a new length in lenState and reports it through send under prefix + "n", with no range
 * limit applied.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

private class WiringSheetLenSend(
    private val send: (String, String) -> Unit,
    private val prefix: String,
    private val lenState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(v: Int) {
        lenState.intValue = v
        send(prefix + "n", v.toString())
    }
}
