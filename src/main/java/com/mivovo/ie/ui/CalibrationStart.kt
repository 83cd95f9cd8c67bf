/*
 * No-argument callback that passes "cal_start" with an empty value to send.
 */
package com.mivovo.ie.ui

internal class CalibrationStart(
    private val send: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        send("cal_start", "")
    }
}
