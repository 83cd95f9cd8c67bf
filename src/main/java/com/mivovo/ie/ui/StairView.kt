/*
 * Holds twenty-seven read-only values, all Int except the Long ho, with the equality, hashCode,
 * toString, copy and componentN functions Kotlin generates for data classes.
 */
package com.mivovo.ie.ui

/**
 * Most parameters share the Int type, so positional arguments in the wrong order still compile.
 */
data class StairView(
    val mode: Int,
    val sc: Int,
    val it: Int,
    val stp: Int,
    val gp: Int,
    val pl: Int,
    val col: Int,
    val cp: Int,
    val sm: Int,
    val smt: Int,
    val smb: Int,
    val pm: Int,
    val pmt: Int,
    val pmb: Int,
    val pos: Int,
    val lc: Int,
    val top: Int,
    val bot: Int,
    val hf: Int,
    val act: Int,
    val ho: Long,
    val eo: Int,
    val w: Int,
    val pu: Int,
    val pd: Int,
    val wtd: Int,
    val hs: Int
)
