/*
 * Checks that setCustomUrl refuses both a malformed token and a token signed by an unknown key,
 * and that Client.customUrl keeps its earlier value after both.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.urltokenvalidation.InvalidSignatureException
import io.ionic.liveupdates.urltokenvalidation.PublicKeyException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomUrlTest {
    @Test
    fun badTokensAreRefusedAndTheServerStays() {
        // A known starting value, so the last assert shows that neither bad token changed it.
        Client.customUrl = "http://127.0.0.1:8080"
        // The token takes the compact JWS form: a base64url header and payload without padding,
        // joined by dots, with the signature added as a third part.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val signingInput = encoder.encodeToString("""{"alg":"RS256"}""".toByteArray()) + "." +
            encoder.encodeToString("""{"url":"http://127.0.0.1:9090"}""".toByteArray())
        // Signed by a key of the test's own, not the one the library trusts.
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private)
            update(signingInput.toByteArray())
        }.sign()

        // A string of two dot-separated parts is refused as malformed.
        assertThrows(PublicKeyException::class.java) { LiveUpdateManager.setCustomUrl("not.a-token") }
        assertThrows(InvalidSignatureException::class.java) {
            LiveUpdateManager.setCustomUrl(signingInput + "." + encoder.encodeToString(signature))
        }
        assertEquals("http://127.0.0.1:8080", Client.customUrl)
    }
}
