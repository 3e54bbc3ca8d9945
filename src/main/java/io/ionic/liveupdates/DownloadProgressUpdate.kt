/*
 * Reports per-file download progress. Each instance is a suspend function of a CoroutineScope, so
 * it can be handed to launch as its block. The AtomicInteger is shared by every file of one
 * download, so each call takes a distinct count. That count divided by the size of the set is
 * passed to the callback.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.ProgressCallback
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

/**
 * Counts one more downloaded file and tells the callback; launched as a coroutine on the main
 * scope.
 */
internal class DownloadProgressUpdate(
    private val downloadCounter: AtomicInteger,
    private val diffDownloadFiles: Set<PayloadFile>,
    private val callback: ProgressCallback,
    private val instance: LiveUpdate
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored; launch only needs this signature.
     */
    override suspend fun invoke(scope: CoroutineScope) = invoke()

    internal operator fun invoke() {
        val numberOfFilesDownloaded = downloadCounter.incrementAndGet()
        // A fraction from 0 to 1: the third of four files reports 0.75.
        val progress = numberOfFilesDownloaded.toDouble() / diffDownloadFiles.size
        callback.onProgress(instance.appId, progress)
    }
}
