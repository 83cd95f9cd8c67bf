/*
 * Formats a seconds count as a label, so 30 becomes "30 s".
 */
package com.mivovo.ie.ui

internal object EffectCardSecondsLabel : (Int) -> String {
    override fun invoke(seconds: Int): String {
        return "$seconds s"
    }
}
