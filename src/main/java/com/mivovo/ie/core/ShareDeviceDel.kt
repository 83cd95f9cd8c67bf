/*
 * Gives a del command for the captured access id; the argument goes unused.
 */
package com.mivovo.ie.core

private class ShareDeviceDel(private val acc: String) : (String) -> String {
    override fun invoke(it: String) = "del:$acc"
}
