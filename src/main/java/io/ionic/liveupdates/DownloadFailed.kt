/*
 * Reports a failed file download as a fail result at the download step; a null callback means
 * nobody is told.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun downloadFailed(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate
) {
    val failResult = FailResult(
        liveUpdate = liveUpdateInstance,
        failStep = FailStep.DOWNLOAD,
        message = "File download failed."
    )

    callback?.onAppComplete(failResult)
}
