package com.mivovo.ie.core

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

object Cloud {

    private const val TAG = "ie-cloud"

    enum class Gone {
        LEFT,
        REMOVED,
        DELETED
    }

    lateinit var cfg: Cfg

    lateinit var _state: MutableStateFlow<State>
    private lateinit var _moved: MutableStateFlow<Boolean>

    private var waitingDoc: HomeDoc? = null

    @Volatile
    var lastError: String? = null

    suspend fun afterSignIn(uid: String) {
        _state.value = State.Working("Looking for your home\u2026")

        // The moved flag is cleared and saved before the lookup, so a failure below does not leave
        // it set.
        if (cfg.moved) {
            cfg.moved = false
            saveCfg()
            _moved.value = false
        }

        lastError = null

        // Two passes at most: when creating a home does not succeed, the list of
        // homes is read again.
        try {
            // Kept across both passes, so homes refused in the first pass are still passed to the
            // second attempt to create a home.
            val refused = HashSet<String>()
            var attempt = 0

            while (attempt < 2) {
                val me = CloudApi.get("/me")
                if (!me.ok) throw IOException("the cloud said ${me.code}")

                val ids = me.body.optJSONArray("homes")
                    ?.let { arr -> List(arr.length()) { arr.getString(it) } }
                    ?: emptyList()

                // First pass only: a home on the phone that this account does not
                // list is dropped.
                if (attempt == 0) dropIfForeign(uid, ids)

                var doc: HomeDoc? = null

                // The first home that answers 200 is used, and later ids are not fetched.
                for (id in ids) {
                    val got = CloudApi.get("/homes/$id")
                    when (got.code) {
                        200 -> {
                            doc = HomeDoc(id, got.body)
                            break
                        }

                        // Access to this home was refused: remember it.
                        403 -> refused += id

                        // A missing home is skipped without being counted as refused.
                        404 -> {}
                        else -> throw IOException("the cloud said ${got.code}")
                    }
                }

                if (doc == null) {
                    // No home could be read. If the home on this phone refused us, we
                    // were removed from it. A new home is created, told which homes
                    // refused us.
                    if (cfg.homeId != null && cfg.homeId in refused) {
                        Log.i(TAG, "refused home ${cfg.homeId}")
                        dropHome(Gone.REMOVED)
                        newIdentity()
                    }

                    if (createCloudHome(uid, refused)) return

                    attempt++
                    continue
                }

                // For the home this phone already has, its own key is used;
                // otherwise the key stored in the block store.
                val stored = if (cfg.homeId == doc.id) keyBytes() else blockStoreKey(doc.id)
                val key = stored ?: CloudCrypto.keyFromDoc(doc.getString("k"))

                if (key != null) joinCloudHome(doc, key, uid) else {
                    waitingDoc = doc

                    _state.value = State.NeedCode()
                }

                return
            }

            // Reached only when both passes found no readable home and creating one failed each
            // time.
            unstick("Could not reach your backup: try again")
        } catch (e: Auth.AccountGone) {
            accountGone()
        } catch (e: CancellationException) {
            // Cancellation must reach the caller; without this rethrow the catch below would
            // report it as a failed backup.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "after sign-in", e)

            unstick("Could not reach your backup: ${message(e)}")
        }
    }
}
