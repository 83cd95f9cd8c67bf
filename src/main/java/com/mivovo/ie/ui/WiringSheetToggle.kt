/*
 * When on is false, sends t's value under prefix + "t". When on is true, the click does nothing.
 */
package com.mivovo.ie.ui

private class WiringSheetToggle(
    private val on: Boolean,
    private val send: (String, String) -> Unit,
    private val prefix: String,
    private val t: Opt,
) : () -> Unit {
    override fun invoke() { if (!on) send(prefix + "t", t.value.toString()) }
}
