/*
 * No-argument callback that passes "cal_save" with an empty value to send.
 */
package com.mivovo.ie.ui

internal class CalibrationSave(
    private val send: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        send("cal_save", "")
    }
}
