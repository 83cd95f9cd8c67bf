/*
 * Fixed set of four tone values, ordered by declaration for ordinal comparisons.
 */
package com.mivovo.ie.ui

enum class Tone { Info, Good, Bad, Warm }
