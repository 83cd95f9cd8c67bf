/*
 * Selector that orders role map entries by the position of their Sharing.Role value in the enum.
 */
package com.mivovo.ie.core

val roleOrder = { e: Map.Entry<String, Sharing.Role> ->
    e.value.ordinal
}
