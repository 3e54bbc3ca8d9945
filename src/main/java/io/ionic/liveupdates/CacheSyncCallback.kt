package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback

internal suspend fun cacheSyncCallback(callback: SyncCallback?, update: LiveUpdate, snapshot: Snapshot?) {
    // Reports the snapshot (null when none was ever applied) with source CACHE and the last flag
    // false, unlike syncSuccessCallback.
    callback?.onAppComplete(
        SyncResult(
            update,
            snapshot,
            Source.CACHE,
            false
        )
    )
}
