/*
 * Reports a canceled sync as a fail result at the cancel step, so listeners get it through the
 * same completion callback as failures.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal fun syncCanceled(callback: SyncCallback?, liveUpdateInstance: LiveUpdate) {
    val canceledResult = FailResult(
        liveUpdate = liveUpdateInstance,
        failStep = FailStep.CANCEL,
        message = "Sync canceled."
    )
    callback?.onAppComplete(canceledResult)
}
