/*
 * An identity function on a frame time: it returns the value it receives, unchanged.
 */
package com.mivovo.ie.ui

private object ClockStart : (Long) -> Long {
    override fun invoke(frameTime: Long): Long = frameTime
}
