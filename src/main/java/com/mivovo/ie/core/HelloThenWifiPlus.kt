/*
 * Function object that returns the Int sum; overflow wraps silently.
 */
package com.mivovo.ie.core

private object HelloThenWifiPlus : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
