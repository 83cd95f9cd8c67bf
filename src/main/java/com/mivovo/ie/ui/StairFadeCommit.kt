/*
 * Sends the final fade value through the caller's callback as a decimal string under "sf".
 */
package com.mivovo.ie.ui

/** Commits the chosen fade value. */
internal class StairFadeCommit(private val send: (String, String) -> Unit) : (Int) -> Unit {
    override fun invoke(value: Int) {
        send("sf", value.toString())
    }
}
