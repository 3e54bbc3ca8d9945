package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

/**
 * The server's error body.
 */
@Serializable
data class ErrorResponse(
    val error: Error
)
