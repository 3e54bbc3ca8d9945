package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

/**
 * One file of a snapshot, relative to its folder. Two versions of a file are equal only when
 * their content hash (SHA-256, hex) and size are.
 */
@Serializable
data class PayloadFile(
    val href: String,
    val size: Long,
    val sha256: String
)
