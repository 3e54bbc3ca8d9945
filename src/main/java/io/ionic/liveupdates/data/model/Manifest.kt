package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

/**
 * The contents of live-update-manifest.json: every file of a snapshot.
 */
@Serializable
data class Manifest(
    val decodedPayload: List<PayloadFile>
)
