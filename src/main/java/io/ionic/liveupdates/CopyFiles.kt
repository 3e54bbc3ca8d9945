package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile

import java.io.File
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Copies files from the current live update directory to a temporary directory for processing.
 * Each file is copied in its own coroutine on the IO dispatcher.
 *
 * @param diffCopyFiles Files that need to be copied from the current live update
 * @param currentLiveUpdateDir The directory containing the current live update files
 * @param appDir The application's data directory
 * @param tempDirPath The temporary directory path for processing
 * @return List of PayloadFile objects that encountered copy errors
 */
internal suspend fun copyFiles(
    diffCopyFiles: Set<PayloadFile>,
    currentLiveUpdateDir: File,
    appDir: File,
    tempDirPath: String
): List<PayloadFile> = coroutineScope {
    // Filled from several IO coroutines at once
    val copyErrors = Collections.synchronizedList(mutableListOf<PayloadFile>())

    // Copy existing files from current live update to temp directory
    diffCopyFiles.map { payloadFile ->
        async(Dispatchers.IO) {
            // Every exception is caught inside copyExistingWebFile, so one failed file never
            // cancels the other copies in this scope.
            copyExistingWebFile(
                currentLiveUpdateDir = currentLiveUpdateDir,
                payloadFile = payloadFile,
                appDir = appDir,
                tempDirPath = tempDirPath,
                copyErrors = copyErrors
            )
        }
    }.awaitAll()

    // Read only after awaitAll, so no coroutine still adds to it. Order follows completion, not
    // diffCopyFiles. Empty means every file copied, and is also the result for an empty set.
    copyErrors
}
