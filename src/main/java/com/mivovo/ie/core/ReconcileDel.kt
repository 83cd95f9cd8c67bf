/*
 * Returns del followed by the access id and ignores its string argument.
 */
package com.mivovo.ie.core

private class ReconcileDel(private val acc: String) : (String) -> String {
    override fun invoke(it: String) = "del:$acc"
}
