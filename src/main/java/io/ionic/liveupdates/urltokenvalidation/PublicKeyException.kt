/*
 * Raised for a malformed URL token, either with a cause or with a message.
 */
package io.ionic.liveupdates.urltokenvalidation

class PublicKeyException : Exception {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String) : super(message)
}
