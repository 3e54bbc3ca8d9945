/*
 * Fetches the files listed in a diff manifest into a temp directory under the app directory, with
 * one IO coroutine per file and a growing pause between retries of a failed fetch. Each coroutine
 * checks that the target path stays inside the temp directory and skips files already present. It
 * then calls Client.downloadFile up to four times and posts a progress update on
 * LiveUpdateManager.mainScope after each success; these updates share one atomic counter. A file
 * that still fails is deleted from disk so the next run fetches it again.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.Error
import io.ionic.liveupdates.data.model.network.response.ErrorResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.ProgressCallback
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Downloads each file in parallel on the IO dispatcher and returns only the responses that still
 * carry an error, so an empty list means no failures. Skipped files give null and are dropped; an
 * exception counts as a failure.
 */
internal suspend fun CoroutineScope.downloadDiffFiles(
    diffDownloadFiles: Set<PayloadFile>,
    appDir: File,
    tempDirPath: String,
    downloadedManifest: ManifestResponse,
    instance: LiveUpdate,
    snapshotId: String,
    packageName: String,
    callback: ProgressCallback?
): List<DownloadResponse> {
    // This counter is shared by all parallel downloads, so it is atomic; it is only passed on to
    // the progress updates and never read here.
    val downloadCounter = AtomicInteger(0)
    val deferredDownloads = diffDownloadFiles.map { payloadFile ->
        async(Dispatchers.IO) {
            val fileToDownload = File(appDir, "$tempDirPath${File.separator}${payloadFile.href}")
            try {
                val tempDir = File(appDir, tempDirPath).canonicalFile
                // Canonical paths resolve any .. segments in href, so a name such as ../x lands
                // outside tempDir and is skipped instead of written.
                if (!fileToDownload.canonicalFile.toPath().startsWith(tempDir.toPath())) {
                    Logger.error("File ${payloadFile.href} resolves outside the tmp directory. Skipping download.")
                    return@async null
                }
                // A file already on disk from an earlier run counts as done and gives null, so it
                // is neither fetched nor reported as a failure.
                if (fileToDownload.exists()) {
                    Logger.debug("File ${payloadFile.href} already exists in the tmp directory. Skipping download.")
                    return@async null
                }

                var downloadAttempt = 0
                val backoffMax = 3
                val fileURL = "${downloadedManifest.responseURL}/${payloadFile.href}"
                var downloadResponse: DownloadResponse? = null
                // Retry failed downloads with a growing delay until the attempts run out
                while (downloadResponse == null || downloadResponse.error != null) {
                    downloadResponse = Client.downloadFile(
                        instance.appId,
                        snapshotId,
                        payloadFile.href,
                        fileURL,
                        downloadedManifest.responseQuery,
                        File(appDir, tempDirPath),
                        packageName
                    )
                    if (downloadResponse.error != null) {
                        downloadAttempt++
                        if (downloadAttempt > backoffMax) {
                            break
                        }
                        // The pause grows with the attempt: 666 ms after the first failure, 1332
                        // ms after the second and 1998 ms after the third. The fourth failure
                        // breaks at once, so there are at most four calls.
                        delay(333L * downloadAttempt * 2)
                    } else {
                        if (callback != null) {
                            // Progress is posted on the main scope rather than on this IO
                            // coroutine, and only after a successful call.
                            LiveUpdateManager.mainScope.launch(block =
                                DownloadProgressUpdate(
                                    downloadCounter,
                                    diffDownloadFiles,
                                    callback,
                                    instance
                                )
                            )
                        }
                    }
                }

                // This is true only once the retries have run out; a failed delete is logged
                // rather than thrown, so the error response is still returned.
                if (downloadResponse?.error != null && fileToDownload.exists()) {
                    try {
                        fileToDownload.delete()
                    } catch (e: Exception) {
                        Logger.error("Failed to clean up file after download error: ${fileToDownload.path}")
                        Logger.error(e.toString())
                    }
                }

                return@async downloadResponse
            } catch (e: Exception) {
                // A partial file would otherwise be skipped as existing on the next run.
                fileToDownload.delete()
                // The exception becomes an error response, so this file's failure is returned like
                // the others instead of escaping from async.
                return@async DownloadResponse(ErrorResponse(Error(id = null, detail = e.toString(), title = "Exception")), null)
            }
        }
    }
    return deferredDownloads.awaitAll().filterNotNull().filter { it.error != null }
}
