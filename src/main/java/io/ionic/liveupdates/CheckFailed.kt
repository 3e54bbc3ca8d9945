/*
 * Reports a failed update check to the optional callback as a fail result at the check step, using
 * the error message from the server's check response.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.network.SyncCallback

internal fun checkFailed(
    callback: SyncCallback?,
    liveUpdateInstance: LiveUpdate,
    checkResponse: CheckResponse
) {
    // The `!!` throws if the response carries no error, so call this only when one is present.
    val failResult = FailResult(
        liveUpdate = liveUpdateInstance,
        failStep = FailStep.CHECK,
        message = checkResponse.error!!.error.message
    )

    callback?.onAppComplete(failResult)
}
