package io.ionic.liveupdates.urltokenvalidation

import android.util.Base64
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.impl.crypto.DefaultJwtSignatureValidator
import io.jsonwebtoken.io.Decoders
import java.io.StringReader
import java.security.interfaces.RSAPublicKey
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

/**
 * Public key used to verify the signature of URL tokens.
 */
private val CUSTOM_URL_PUBLIC_KEY = """
                -----BEGIN PUBLIC KEY-----
                MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtGiiRnRuuUN4kRxyOFUi
                B+6Hm1iCbSqfIDtL7vAzTEIehVfMI2KVDb8pLmCG0rOX7vZ8TPkifZ4U9y7wAaj7
                9zm6IlBaELnK0uBW3B0kKT3ZXiFnN8CvesoHqljZ6ff+DBM8UYNvEmE5wSFryQJA
                iK3SgMJrGpEp3RM8yD0XDmbqNWhaQCN/BO3BREtAD/t9TmhZrarnC87fvQAqGcTE
                gKu5W9VRN9fiuc33rKN39iY+uk04Nzdqbg3Qchz+NsLDy4fkmCoQuF1zFL9B09gI
                73jUrQNnuyDye1IIB3Jz/EQhP35gii/nL75RGvSwMsv4egDA2NTAQpGFXL2zVJCk
                kwIDAQAB
                -----END PUBLIC KEY----- 
""".trimIndent()

/**
 * Utility method that reads the public key, splits the JWT into Header/Payload/Signature, and
 * uses JSON Web Signature to validate the [token] contains the correct Signature.
 *
 * Returns the decoded payload if signed successfully, otherwise throws.
 * @throws PublicKeyException if the public key can't be read or the token is malformed
 * @throws InvalidSignatureException if the signature is incorrect
 */
internal fun validateSignature(token: String): String {
    // The key is parsed on every call. Any parse failure, including a cast failing because the PEM
    // holds another object type, is rethrown as PublicKeyException.
    val publicKey = try {
        val pemParser = PEMParser(StringReader(CUSTOM_URL_PUBLIC_KEY))
        val converter = JcaPEMKeyConverter()
        val publicKeyInfo = pemParser.readObject() as SubjectPublicKeyInfo
        converter.getPublicKey(publicKeyInfo) as RSAPublicKey
    } catch (e: Exception) {
        throw PublicKeyException(e)
    }
    // Empty segments are kept, so a token like "a..c" still passes the count check below.
    val split = token.split(".")
    if (split.size != 3) {
        throw PublicKeyException("JWT must be three Base64-URL encoded strings separated by periods.")
    }
    val jwtHeaderBase64Url = split[0]
    val jwtPayloadBase64Url = split[1]
    val signatureBase64Url = split[2]
    // RS256 is fixed here, and the header's own alg field is never read.
    val jwtSignatureValidator = DefaultJwtSignatureValidator(
        SignatureAlgorithm.RS256,
        publicKey,
        Decoders.BASE64URL
    )
    // The signing input is the header and payload exactly as received, joined by a period.
    // Re-encoding them would change the bytes the signature covers.
    if (!jwtSignatureValidator.isValid("$jwtHeaderBase64Url.$jwtPayloadBase64Url", signatureBase64Url)) {
        throw InvalidSignatureException()
    }
    // The payload is decoded only after its signature has been verified.
    val decodedPayload = Base64.decode(jwtPayloadBase64Url, Base64.URL_SAFE)
    return String(decodedPayload, Charsets.UTF_8)
}
