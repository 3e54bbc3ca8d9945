/*
 * Reports an unzip failure as a fail result at the unpack step, sent to the optional callback
 * without changing app state.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun unzipFailed(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate
) {
    val failResult = FailResult(
        liveUpdate = liveUpdateInstance,
        failStep = FailStep.UNPACK,
        message = "Unzip failed."
    )

    callback?.onAppComplete(failResult)
}
