package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback
import kotlin.jvm.internal.Ref

internal suspend fun syncSuccessCallback(
    callback: SyncCallback?,
    update: LiveUpdate,
    snapshot: Snapshot,
    updateSource: Ref.ObjectRef<Source>
) {
    // Reads the ref's element at call time, so the source last assigned to it is reported.
    callback?.onAppComplete(SyncResult(update, snapshot, updateSource.element, true))
}
