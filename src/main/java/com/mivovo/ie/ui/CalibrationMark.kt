/*
 * No-argument callback that passes "cal_mark" with an empty value to send.
 */
package com.mivovo.ie.ui

internal class CalibrationMark(
    private val send: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        send("cal_mark", "")
    }
}
