/*
 * Makes a suspend predicate that is true when its argument differs from seen.
 */
package com.mivovo.ie.ui

private fun stairChanged(seen: Any): suspend (Any?) -> Boolean = { it != seen }
