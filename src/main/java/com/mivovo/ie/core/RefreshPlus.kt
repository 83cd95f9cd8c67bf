/*
 * Two-argument function object returning a plus b as Int, wrapping on overflow.
 */
package com.mivovo.ie.core

private object RefreshPlus : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
