package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.CloudLink
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object Cloud {

    /** Diagnostic: a short reason the cloud read/write isn't working, or null when healthy. */
    @Volatile var lastError: String? = null

    // remember what WE just pushed so the document echo isn't re-adopted
    private class Sent(val homeId: String, val rev: Long, val canon: String)
    @Volatile private var sent: Sent? = null

    internal lateinit var cfg: Cfg

    /**
     * Push the home to the cloud. On a 409 the server copy is adopted and the
     * push retried, up to three attempts. Signed out, only the Block Store
     * copy is refreshed.
     */
    internal suspend fun pushLocked(force: Boolean) {
        ensureHomeKey()
        val homeKey = keyBytes() ?: return            // no key yet → nothing to save
        val homeId = cfg.homeId ?: return
        if (!signedIn()) {
            val canon = currentCanon()
            // The Block Store copy is rewritten only when its stored hash differs.
            if (CloudCrypto.sha256(canon) != cfg.bsHash) saveToBlockStore(homeKey, homeId, cfg.rev, canon)
            return
        }
        lastError = null
        var attempt = 0
        while (true) {
            // Each 409 adopts the server copy and rebuilds the body, so this caps it at three
            // posts.
            if (attempt >= 3) {
                lastError = "Backup kept colliding with another phone; it will retry"
                return
            }
            val canon = currentCanon()
            val hash = CloudCrypto.sha256(canon)
            // Unchanged since the last cloud write: at most refresh the Block Store copy.
            if (!force && hash == cfg.hash && cfg.keyUp) {
                if (hash != cfg.bsHash) saveToBlockStore(homeKey, homeId, cfg.rev, canon)
                return
            }
            // One past the last known rev, e.g. 7 becomes 8, and is also sent as "w".
            val rev = cfg.rev + 1
            val now = System.currentTimeMillis()
            val phones = runCatching { JSONObject(cfg.phones) }.getOrDefault(JSONObject())
            // Phones not seen for too long are dropped from the home record.
            val pruned = phones.keys().asSequence()
                .filter { now - phones.optLong(it) > PHONE_STALE_MS }
                .toList()
            val body = JSONObject().put("rev", rev)
                .put("blob", CloudCrypto.b64(CloudCrypto.sealHome(homeKey, homeId, rev, canon)))
                .put("k", CloudCrypto.b64(homeKey))
                .put("by", cfg.install)
                .put("phones", JSONObject().put(cfg.install, now))
                .put("apps", JSONObject().put(cfg.install, 57))
                .put("w", rev)
                .put("phonesRemove", JSONArray(pruned))
            if (cfg.split) {
                body.put("v", 4)
                body.put("name", myName())
            }
            val res = try {
                CloudApi.post("/homes/$homeId", body)
            } catch (ce: CancellationException) {
                throw ce
            } catch (gone: Auth.AccountGone) {
                accountGone()
                return
            } catch (e: IOException) {
                // The write may still have landed, so remember this rev and text; the document
                // echo then matches [isOurSent] and isn't adopted as someone else's change.
                sent = Sent(homeId, rev, canon)
                lastError = "Not backed up yet (offline)"
                return
            }
            when (res.code) {
                200 -> {
                    // The local phone list changes only after a 200, so a failed push keeps stale
                    // phones for the next attempt to prune.
                    phones.put(cfg.install, now)
                    for (key in pruned) phones.remove(key)
                    cfg.phones = phones.toString()
                    cfg.keyUp = true
                    remember(rev, canon)
                    cfg.lastSync = now
                    saveCfg()
                    saveToBlockStore(homeKey, homeId, rev, canon)
                    return
                }
                409 -> {
                    // Someone else wrote this home: take their copy and try again.
                    val doc = serverGet(homeId)
                    if (doc == null) {
                        lastError = "Not backed up yet (offline)"
                        return
                    }
                    if (!doc.exists()) {
                        homeGone()
                        return
                    }
                    // The server is still at our base rev, so adopting would change nothing and
                    // the retry would collide again; report the refusal instead.
                    if ((doc.getLong("rev") ?: 0L) == cfg.rev) {
                        lastError = "The cloud refused this backup: ${res.error}"
                        return
                    }
                    adopt(doc)
                    attempt++
                }
                403 -> {
                    // Treated as removal only when both checks agree; otherwise the 403 is shown
                    // as a refusal.
                    if (stillHolds(homeId) && refused(homeId)) {
                        removedFromHome()
                        return
                    }
                    lastError = "The cloud refused this backup: ${res.error}"
                    return
                }
                404 -> {
                    homeGone()
                    return
                }
                else -> {
                    lastError = "The cloud refused this backup: ${res.error}"
                    return
                }
            }
        }
    }

    /** Was our last push the one this document came back as? */
    private fun isOurSent(homeId: String, rev: Long, canon: String): Boolean {
        val s = sent ?: return false
        if (s.homeId != homeId || s.rev != rev || s.canon != canon) return false
        // Cleared on a match, so one push suppresses one echo only.
        sent = null
        return true
    }

    // ─── CLOUD → LOCAL ──────────────────────────────────────────────────────

    /** Read the last known device states of the followed home and feed them to [CloudLink]. */
    internal suspend fun fetchStates() {
        val fanHome = CloudLink.fanHome ?: return
        val res = try {
            CloudApi.get("/homes/$fanHome/states")
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            null
        }
        if (res == null || res.code != 200) {
            Log.i("ie-cloud", "home states not read: ${res?.code}")
            return
        }
        // A reply without "states" feeds nothing to [CloudLink].
        val states = res.body.optJSONObject("states") ?: return
        for (key in states.keys()) {
            CloudLink.onMessage("ie/d/${CloudLink.thingOf(key)}/s", states.optString(key))
        }
        Log.i("ie-cloud", "home states: ${states.length()} device(s)")
    }
}
