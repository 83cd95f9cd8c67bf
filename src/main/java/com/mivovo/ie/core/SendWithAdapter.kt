/*
 * Adapts a one-argument String function to two arguments by ignoring the key.
 */
package com.mivovo.ie.core

private class SendWithAdapter(private val value: (String) -> String) : (String, String) -> String {
    override fun invoke(n: String, key: String): String = value(n)
}
