/*
 * Reports at the check step that the API response gave no download location, passing the fail
 * result to the optional callback without changing app state.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun noDownloadLocation(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate
) {
    val failResult = FailResult(
        liveUpdate = liveUpdateInstance,
        failStep = FailStep.CHECK,
        message = "No download location in API response. Download can't continue."
    )

    callback?.onAppComplete(failResult)
}
