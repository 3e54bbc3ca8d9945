package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

/**
 * The server's answer to a check. url is the snapshot's zip, or its manifest when differential.
 */
@Serializable
data class SuccessResponse(
    val available: Boolean,
    val snapshot_id: String? = null,
    val build_id: String? = null,
    val url: String? = null,
    val differential: Boolean = false
)
