/*
 * Passes a fade value and the 25 upper bound to SK.auto.
 */
package com.mivovo.ie.ui

/** Formats a step fade value for display. */
internal object StairStepFormat : (Int) -> String {
    override fun invoke(raw: Int) = SK.auto(
        raw,
        25,
    )
}
