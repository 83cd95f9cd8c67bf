// Stand-in, not Google's code: the empty service that only carries, in the manifest, the meta-data
// naming the Credential Manager provider (CredentialProviderPlayServicesImpl, a stand-in too).
package androidx.credentials.playservices

import android.app.Service
import android.content.Intent
import android.os.IBinder

class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
