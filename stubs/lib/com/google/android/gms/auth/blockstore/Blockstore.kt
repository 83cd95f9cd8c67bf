// Stand-in for Google Play services' Block Store (com.google.android.gms.auth.blockstore), which
// needs Google Play services and no registry serves. Only the members the app calls (core/Cloud):
// the bytes are kept in files of the app (filesDir/blockstore/<key>), and end-to-end encrypted
// cloud backup counts as not available.
package com.google.android.gms.auth.blockstore

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

object Blockstore {
    @JvmStatic fun getClient(context: Context): BlockstoreClient = BlockstoreClient(File(context.filesDir, "blockstore"))
}

class BlockstoreClient internal constructor(private val dir: File) {
    /** Stores the bytes under their key; answers the number of bytes stored. */
    fun storeBytes(data: StoreBytesData): Task<Int> = runTask {
        dir.mkdirs()
        val tmp = File(dir, data.key + ".tmp")
        tmp.writeBytes(data.bytes); tmp.renameTo(File(dir, data.key))
        data.bytes.size
    }

    /** Answers the stored bytes of the requested keys; keys with nothing stored are left out. */
    fun retrieveBytes(request: RetrieveBytesRequest): Task<RetrieveBytesResponse> = runTask {
        RetrieveBytesResponse(request.keys.mapNotNull { k ->
            File(dir, k).takeIf { it.isFile }?.let { k to RetrieveBytesResponse.BlockstoreData(it.readBytes(), k) }
        }.toMap())
    }

    fun isEndToEndEncryptionAvailable(): Task<Boolean> = Tasks.forResult(false)

    private fun <T> runTask(work: () -> T): Task<T> =
        try { Tasks.forResult(work()) } catch (e: Exception) { Tasks.forException(e) }
}
