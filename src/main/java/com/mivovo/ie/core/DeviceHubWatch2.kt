/*
 * Holds integer addition as a private function value; overflow wraps as with Int.plus.
 */
package com.mivovo.ie.core

private val covers: (Int, Int) -> Int = Int::plus
