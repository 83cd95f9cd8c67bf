package com.mivovo.ie.core

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

/** Fetch a document as text: the HTTP status and the body on 200, or -1 when it could not be fetched. */
internal suspend fun fetchTextFrom(url: String): Pair<Int, String?> {
    // A malformed URL or a non-HTTP scheme fails here and is reported as -1.
    val conn = try {
        URL(url).openConnection() as HttpURLConnection
    } catch (e: Exception) {
        return -1 to null
    }
    try {
        conn.connectTimeout = 8_000
        conn.readTimeout = 10_000
        conn.useCaches = false
        // Reading the code opens the connection, so network failures here also become -1.
        return when (val code = conn.responseCode) {
            HttpURLConnection.HTTP_OK ->
                // The body is always read as UTF-8.
                code to BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            else -> code to null
        }
    } catch (e: Exception) {
        return -1 to null
    } finally {
        conn.disconnect()
    }
}
