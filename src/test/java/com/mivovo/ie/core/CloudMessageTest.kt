/*
 * Builds Auth.Refused values from a type and the service's text, plus an IOException,
 * Auth.AccountGone and two Credential Manager exceptions, and checks the sentence Cloud.message
 * returns for each, including null when the user cancels.
 */
package com.mivovo.ie.core

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the account screens say for each refusal of the sign-in service (Cloud.message). */
@RunWith(RobolectricTestRunner::class)
class CloudMessageTest {
    /**
     * The text defaults to the type, for refusals whose wording depends on the type alone.
     */
    private fun said(type: String, text: String = type) = Cloud.message(Auth.Refused(type, text))

    @Test fun refusalsAreWordedForTheUser() {
        assertEquals("The email or password is wrong.", said("NotAuthorizedException", "Incorrect username or password."))
        // Same type as above: the service's text decides between a wrong password and too many
        // tries.
        assertEquals("Too many tries. Wait a few minutes and try again.", said("NotAuthorizedException", "Password attempts exceeded"))
        assertEquals("Confirm your email first: type the code we sent.", said("UserNotConfirmedException"))
        assertEquals("That code is not right. Check the email and try again.", said("CodeMismatchException"))
        assertEquals("That code has expired. Ask for a new one.", said("ExpiredCodeException"))
        assertEquals("That email address does not look right.", said("InvalidParameterException", "Invalid email address format."))
        // A parameter refusal that is not about the email address is passed through after a fixed
        // prefix.
        assertEquals("Did not finish: User is already confirmed.", said("InvalidParameterException", "User is already confirmed."))
        assertEquals("That is another Google account.", said("Mismatch", "That is another Google account."))
        assertEquals("No internet. Connect and try again.", Cloud.message(IOException("down")))
        assertEquals("You were signed out. Sign in again.", Cloud.message(Auth.AccountGone("gone")))
        // Backing out of the account picker yields no message at all.
        assertNull(Cloud.message(GetCredentialCancellationException("back")))
        assertEquals(true, Cloud.message(NoCredentialException("none"))!!.startsWith("There is no Google account"))
    }
}
