/*
 * Maps a key to a key-value pair when json holds a string there, else null.
 */
package com.mivovo.ie.core

import org.json.JSONObject

private class StrMap(private val json: JSONObject) : (String) -> Pair<String, String>? {
    override fun invoke(s: String) = (json.opt(s) as? String)?.let { s to it }
}
