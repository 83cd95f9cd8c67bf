/*
 * No-argument callback that passes "cal_move" with value "-5" to send.
 */
package com.mivovo.ie.ui

internal class CalibrationMoveMinus5(
    private val send: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        send("cal_move", "-5")
    }
}
