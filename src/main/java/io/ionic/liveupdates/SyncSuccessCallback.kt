package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback

internal suspend fun syncSuccessCallback(
    callback: SyncCallback?,
    update: LiveUpdate,
    snapshot: Snapshot,
    updateSource: Source
) {
    // Reports the snapshot with the given source and the last flag true, unlike cacheSyncCallback.
    callback?.onAppComplete(SyncResult(update, snapshot, updateSource, true))
}
