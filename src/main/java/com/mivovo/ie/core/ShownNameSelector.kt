/*
 * Builds a selector that gives an entry's shown name, or an empty string when its key is absent.
 */
package com.mivovo.ie.core

fun shownNameOf(shown: Map<String, String>) = { e: Map.Entry<String, Sharing.Role> ->
    shown[e.key] ?: ""
}
