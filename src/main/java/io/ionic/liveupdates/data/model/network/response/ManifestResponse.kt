package io.ionic.liveupdates.data.model.network.response

import io.ionic.liveupdates.data.model.PayloadFile

/**
 * responseURL is the folder the manifest was served from, and responseQuery the query string
 * that each file request carries back.
 */
data class ManifestResponse(
    val error: ErrorResponse?,
    val files: List<PayloadFile>?,
    val manifestHref: String?,
    val responseURL: String?,
    val responseQuery: String?
)
