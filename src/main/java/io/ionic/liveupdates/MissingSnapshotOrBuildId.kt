/*
 * Reports at the check step that the app's snapshot or build ID is missing, so the download cannot
 * go on, and leaves the app state unchanged.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun missingSnapshotOrBuildId(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate
) {
    val failResult = FailResult(
        liveUpdate = liveUpdateInstance,
        failStep = FailStep.CHECK,
        message = "App snapshotId or buildId was null. Download can't continue."
    )

    callback?.onAppComplete(failResult)
}
