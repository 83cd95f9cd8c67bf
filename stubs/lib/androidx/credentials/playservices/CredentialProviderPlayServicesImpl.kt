// Stand-in, not Google's code: the Credential Manager provider that androidx.credentials loads for
// Google Play services (named by the meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY" on a
// service in the manifest), for runs under Robolectric where no Play services exist. It answers a
// GetGoogleIdOption with a GoogleIdTokenCredential whose ID token the sign-in stand-in
// (stubs/servers/signin.py) accepts: an HS256 token signed with "ie-google-stand-in".
// System properties: ie.stub.google = ok (default) | none (NoCredentialException) | cancel;
// ie.stub.google.email (default tester@gmail.example), ie.stub.google.name (default Test User).
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {

    /**
     * Always true in this stub, whereas the Play services provider reports availability from the
     * device's Play services.
     */
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val mode = System.getProperty("ie.stub.google", "ok")
        executor.execute {
            when {
                mode == "cancel" -> callback.onError(GetCredentialCancellationException("cancelled (stand-in)"))
                // No account chooser is shown; the result comes only from the ie.stub.google
                // property, and a request without a GetGoogleIdOption fails as though no account
                // exists.
                option == null || mode == "none" -> callback.onError(NoCredentialException("no Google account (stand-in)"))
                else -> {
                    val email = System.getProperty("ie.stub.google.email", "tester@gmail.example")
                    val name = System.getProperty("ie.stub.google.name", "Test User")
                    callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                        .setId(email).setDisplayName(name).setIdToken(idToken(email, name, option.serverClientId))
                        .build()))
                }
            }
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Creating any credential fails here, unlike the real provider, which supports creating
        // passwords and passkeys.
        executor.execute { callback.onError(CreateCredentialUnsupportedException("not in the stand-in")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        // Succeeds at once without clearing any state.
        executor.execute { callback.onResult(null) }
    }

    /**
     * Signs with a fixed HMAC key (HS256), while Google's ID tokens are RS256-signed by Google, so
     * only a verifier holding that key accepts them.
     */
    private fun idToken(email: String, name: String, audience: String): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val now = System.currentTimeMillis() / 1000
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64.encodeToString(JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
            .put("sub", "g-" + email.lowercase().hashCode().toUInt()).put("email", email).put("name", name)
            .put("kind", "google").put("iat", now).put("exp", now + 3600).toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("ie-google-stand-in".toByteArray(), "HmacSHA256")) }
        return "$head.$body." + b64.encodeToString(mac.doFinal("$head.$body".toByteArray()))
    }
}
