/*
 * Matches map entries whose timestamp is more than 30 seconds before now.
 */
package com.mivovo.ie.net

private class StillWantedPredicate(private val now: Long) : (Map.Entry<String, Long>) -> Boolean {
            override fun invoke(e: Map.Entry<String, Long>) = now - e.value > 30_000
        }
