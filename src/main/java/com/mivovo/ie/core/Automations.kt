/*
 * Loads and saves the current home's automation list through the cloud API and publishes the
 * result as a StateFlow of State. load either replaces the state with the fetched list or sets
 * only the error, which keeps any earlier list. save uploads the whole list and, on success,
 * replaces the state with the list the server sends back; it returns an error message or null.
 * toJson and fromJson convert between the flat Automation fields and the nested "when"/"if"/"then"
 * body that the cloud stores.
 */
package com.mivovo.ie.core

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONArray
import org.json.JSONObject

/** Automations of the current home, kept in the cloud. */
object Automations {
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    suspend fun load() {
        val home = Cloud.currentHomeId() ?: run {
            _state.update { it.copy(error = "Sign in to use automations.") }
            return
        }
        // runCatching turns any thrown exception into null, which is reported as having no
        // internet.
        val res = runCatching { CloudApi.get("/homes/$home/automations") }.getOrNull()
            ?: return run { _state.update { it.copy(error = "No internet: automations live in the ie cloud.") } }
        if (!res.ok) { _state.update { it.copy(error = res.error) }; return }
        val arr = res.body.optJSONArray("list") ?: JSONArray()
        // Building a fresh State also clears any earlier error.
        _state.value = State(list = List(arr.length()) { fromJson(arr.getJSONObject(it)) })
    }

    suspend fun save(list: List<Automation>): String? {
        val home = Cloud.currentHomeId() ?: return "Sign in to use automations."
        val body = JSONObject().put("list", JSONArray(list.map { toJson(it) }))
        val res = runCatching { CloudApi.put("/homes/$home/automations", body) }.getOrNull()
            ?: return "No internet. Try again."
        if (!res.ok) return res.error
        val arr = res.body.optJSONArray("list") ?: JSONArray()
        // The state comes from the server's response, not from the list that was passed in.
        _state.value = State(list = List(arr.length()) { fromJson(arr.getJSONObject(it)) })
        return null
    }

    /**
     * Yields the first 6 hex characters of a random UUID.
     */
    fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(6)

    data class State(val list: List<Automation>? = null, val error: String? = null)

    // The client keeps a flat shape; the cloud stores the rule body.
    private fun toJson(a: Automation): JSONObject = JSONObject().apply {
        put("id", a.id); put("name", a.name); put("on", a.on); put("days", a.days)
        // A home event takes precedence over trigDev, which takes precedence over time; with none
        // set, a time trigger at minute 0 is written.
        put("when", if (a.homeEvent != null) JSONObject().put("t", "home").put("e", a.homeEvent).put("u", a.homeUser)
            else if (a.trigDev != null) JSONObject().put("t", "dev").put("d", a.trigDev).put("p", if (a.trigOn) 1 else 0)
            else JSONObject().put("t", "time").put("m", a.atMinute ?: 0))
        // The condition is written only when both bounds exist, so a lone from or to is dropped.
        if (a.from != null && a.to != null) put("if", JSONObject().put("from", a.from).put("to", a.to))
        put("then", JSONArray(a.then.map { x ->
            if (x.sceneId != null) JSONObject().put("s", x.sceneId)
            else JSONObject().put("d", x.deviceId).put("k", x.key).put("v", x.value)
        }))
    }

    private fun fromJson(o: JSONObject): Automation {
        val w = o.optJSONObject("when") ?: JSONObject()
        val c = o.optJSONObject("if")
        val a = o.optJSONArray("then") ?: JSONArray()
        // A missing "p" reads as on, and a missing "m", "from" or "to" reads as 0.
        return Automation(
            id = o.optString("id"), name = o.optString("name"), on = o.optBoolean("on", true),
            trigDev = if (w.optString("t") == "dev") w.optString("d") else null,
            trigOn = w.optInt("p", 1) == 1,
            atMinute = if (w.optString("t") == "time") w.optInt("m") else null,
            days = o.optInt("days", 0x7F),
            homeEvent = if (w.optString("t") == "home") w.optString("e") else null,
            homeUser = if (w.optString("t") == "home") w.optString("u") else null,
            from = c?.optInt("from"), to = c?.optInt("to"),
            then = List(a.length()) { i ->
                val x = a.getJSONObject(i)
                // An action with "s" becomes a scene action; otherwise it becomes a device, key
                // and value action.
                if (x.has("s")) AutoAct(sceneId = x.optString("s"))
                else AutoAct(deviceId = x.optString("d"), key = x.optString("k"), value = x.optString("v"))
            },
        )
    }
}
