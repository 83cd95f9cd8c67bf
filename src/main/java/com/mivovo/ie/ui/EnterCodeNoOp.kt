/*
 * A single shared callback that does nothing, for places that need a no-argument action.
 */
package com.mivovo.ie.ui

private object EnterCodeNoOp: () -> Unit {
    override fun invoke() {
        // does nothing
    }
}
