/*
 * Forward-push exit ends a sixth of the width to the left; a width of 600 gives -100.
 */
package com.mivovo.ie

object ForwardExitOffset : (Int) -> Int {
    override fun invoke(it: Int): Int = -it / 6
}
