/*
 * Thrown by setCustomUrl when a token's signature does not verify.
 */
package io.ionic.liveupdates.urltokenvalidation

class InvalidSignatureException : Exception("URL token signature is invalid.")
