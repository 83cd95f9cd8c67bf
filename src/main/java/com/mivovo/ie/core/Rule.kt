/*
 * Rule is an immutable value type; as a data class it gets equality, hashing and copy.
 */
package com.mivovo.ie.core

data class Rule(
    val once: Boolean,
    val on: Boolean,
    val key: String,
    val value: String,
    val days: Int = 0,
    val minute: Int = 0,
    val at: Long = 0,
    val ev: Char? = null,
    val off: Int = 0,
)
