/*
 * Adds two Ints as a function object; sums past Int.MAX_VALUE wrap negative.
 */
package com.mivovo.ie.core

private object SendGenPlus : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
