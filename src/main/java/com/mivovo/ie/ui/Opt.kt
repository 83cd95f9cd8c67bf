/*
 * A data class holding an int value, a label and an optional hint, which defaults to null.
 */
package com.mivovo.ie.ui

data class Opt(val value: Int, val label: String, val hint: String? = null)
