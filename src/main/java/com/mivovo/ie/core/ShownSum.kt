/*
 * Adds two Ints but gives null unless the sum is positive, so 2 + -2 gives null.
 */
package com.mivovo.ie.core

internal object ShownSum : (Int, Int) -> Int? {
    override fun invoke(a: Int, b: Int): Int? = (a + b).takeIf { n -> n > 0 }
}
