/*
 * Immutable bundle of ten setting values, compared and copied field by field.
 */
package com.mivovo.ie.ui

data class StripState(
    val on: Boolean,
    val bri: Int,
    val fx: Int,
    val speed: Int,
    val a: Int,
    val b: Int,
    val len: Int,
    val type: Int,
    val order: Int,
    val rev: Boolean,
)
