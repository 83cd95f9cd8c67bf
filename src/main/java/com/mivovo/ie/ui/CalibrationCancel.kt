/*
 * No-argument callback that passes "cal_cancel" with an empty value to send.
 */
package com.mivovo.ie.ui

internal class CalibrationCancel(
    private val send: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        send("cal_cancel", "")
    }
}
