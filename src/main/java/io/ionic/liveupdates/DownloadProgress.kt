package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.ProgressCallback
import java.util.concurrent.atomic.AtomicInteger

private class DownloadProgress(
    private val downloadCounter: AtomicInteger,
    private val diffDownloadFiles: Set<PayloadFile>,
    private val callback: ProgressCallback,
    private val instance: LiveUpdate
) {
    internal operator fun invoke() {
        val numberOfFilesDownloaded = downloadCounter.incrementAndGet()
        // This is a fraction from 0 to 1, not a percentage. The third of four files reports 0.75.
        val progressPercentage = numberOfFilesDownloaded.toDouble() / diffDownloadFiles.size
        callback.onProgress(instance.appId, progressPercentage)
    }
}
