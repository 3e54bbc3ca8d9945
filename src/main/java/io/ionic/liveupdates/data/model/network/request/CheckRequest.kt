package io.ionic.liveupdates.data.model.network.request

import kotlinx.serialization.Serializable

/**
 * Asks the update server whether a newer snapshot than snapshot_id is out on the channel.
 */
@Serializable
data class CheckRequest(
    val app_id: String,
    val channel_name: String,
    val snapshot_id: String?,
    val differential: Boolean
)
