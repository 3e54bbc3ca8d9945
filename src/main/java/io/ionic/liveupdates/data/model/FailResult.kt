package io.ionic.liveupdates.data.model

import io.ionic.liveupdates.LiveUpdate

/**
 * An app whose sync ended without applying a snapshot, with the step that failed.
 */
data class FailResult(
    val liveUpdate: LiveUpdate,
    val failStep: FailStep,
    val message: String
)
