package io.ionic.liveupdates.data.model.network.response

/**
 * Exactly one of the two is set.
 */
data class CheckResponse(
    val success: SuccessResponse?,
    val error: ErrorResponse?
)
