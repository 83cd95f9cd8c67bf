/*
 * Forward-push entry starts a third of the width to the right; a width of 600 gives 200.
 */
package com.mivovo.ie

object ForwardEnterOffset : (Int) -> Int {
    override fun invoke(it: Int): Int = it / 3
}
