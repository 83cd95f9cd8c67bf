/*
 * No-argument callback that passes "cal_recover" with an empty value to send.
 */
package com.mivovo.ie.ui

internal class CalibrationRecover(
    private val send: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        send("cal_recover", "")
    }
}
