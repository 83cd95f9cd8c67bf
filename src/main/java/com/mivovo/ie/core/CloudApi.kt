package com.mivovo.ie.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** A small JSON client for the cloud API: each call has the user's access token supplied by
 *  [Auth], and a 401 forces a token refresh and is retried once before being reported.
 *  Bodies parse straight to a [JSONObject]. The HTTP work runs on the IO dispatcher. */
object CloudApi {
    private const val BASE = "https://cloud-api.example"

    /** A raw HTTP result with its JSON body. */
    data class Res(val code: Int, val body: JSONObject) {
        /**
         * Only exactly 200 counts; 201 or 204 report false.
         */
        val ok get() = code == 200
        /** The server's `{error:"…"}` text, else a generic fallback. */
        val error: String get() = body.optString("error", "HTTP $code")
    }

    suspend fun get(path: String): Res = call("GET", path)
    suspend fun post(path: String, body: JSONObject = JSONObject()): Res = call("POST", path, body)
    suspend fun put(path: String, body: JSONObject): Res = call("PUT", path, body)
    suspend fun delete(path: String): Res = call("DELETE", path)

    suspend fun call(method: String, path: String, body: JSONObject? = null): Res {
        val token = Auth.accessToken() ?: throw Auth.AccountGone("not signed in")
        val first = raw(method, path, body, token)
        // Only a 401 triggers a refresh and retry; every other status, success or failure, is
        // returned unchanged for the caller to check.
        if (first.code != 401) return first
        val fresh = Auth.accessToken(true) ?: throw Auth.AccountGone("not signed in")
        val second = raw(method, path, body, fresh)
        // A second 401 after a forced refresh is thrown rather than returned, so callers never see
        // a 401 Res.
        if (second.code == 401) throw IOException("the cloud did not accept the sign-in")
        return second
    }

    suspend fun raw(method: String, path: String, body: JSONObject? = null, token: String?): Res =
        withContext(Dispatchers.IO) {
            val conn = URL(BASE + path).openConnection() as HttpURLConnection
            conn.requestMethod = method
            // Both timeouts are in milliseconds: 10 s to connect, 20 s per read.
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", token)
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
            }
            try {
                // The body must be written before reading responseCode, which sends the request.
                if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // 2xx reads the body stream; an error status exposes it via errorStream — or null.
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.use { it.readBytes().decodeToString() }.orEmpty()
                // An empty, non-JSON or non-object body becomes an empty object, so [Res.error]
                // falls back to "HTTP <code>".
                val json = runCatching { JSONObject(text.ifEmpty { "{}" }) }.getOrDefault(JSONObject())
                Res(code, json)
            } finally {
                conn.disconnect()
            }
        }
}
