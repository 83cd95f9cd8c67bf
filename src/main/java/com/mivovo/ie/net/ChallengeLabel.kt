/*
 * Makes a label from a number; for example, 3 gives "3 CHAL".
 */
package com.mivovo.ie.net

internal val ChallengeLabel = { i: Int -> "$i CHAL" }
