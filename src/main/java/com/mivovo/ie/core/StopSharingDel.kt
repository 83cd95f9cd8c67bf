/*
 * Produces del plus the access id, whatever string it is called with.
 */
package com.mivovo.ie.core

private class StopSharingDel(private val acc: String) : (String) -> String {
    override fun invoke(it: String) = "del:$acc"
}
