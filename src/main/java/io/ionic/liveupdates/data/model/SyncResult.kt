package io.ionic.liveupdates.data.model

import io.ionic.liveupdates.LiveUpdate

/**
 * An app whose sync ended well. snapshot is null when the app has never applied one and the
 * server has nothing newer.
 */
data class SyncResult(
    val liveUpdate: LiveUpdate,
    val snapshot: Snapshot?,
    val source: Source,
    val activeApplicationPathChanged: Boolean
)
