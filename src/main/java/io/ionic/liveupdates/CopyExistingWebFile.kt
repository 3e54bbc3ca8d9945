/*
 * Copies one file from the current live update directory to the same relative path under the
 * temporary directory, and refuses any path whose canonical form leaves either base directory.
 * Each failure, that refusal included, is caught, logged and added to the caller's error list
 * rather than thrown.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile

import java.io.File

internal fun copyExistingWebFile(
    currentLiveUpdateDir: File,
    payloadFile: PayloadFile,
    appDir: File,
    tempDirPath: String,
    copyErrors: MutableList<PayloadFile>
) {
    Logger.debug("Copying existing web file from ${currentLiveUpdateDir.path}${File.separator}${payloadFile.href} to ${File(appDir, "$tempDirPath${File.separator}${payloadFile.href}").absolutePath}")
    try {
        val fileToCopy = File("${currentLiveUpdateDir.path}${File.separator}${payloadFile.href}")
        val destinationFile = File(appDir, "$tempDirPath${File.separator}${payloadFile.href}")
        if (!fileToCopy.isWithin(currentLiveUpdateDir) || !destinationFile.isWithin(File(appDir, tempDirPath))) {
            throw SecurityException("File ${payloadFile.href} resolves outside of its base directory")
        }
        // Overwrite is true, so a file already at the destination is replaced.
        fileToCopy.copyTo(destinationFile, true)
    } catch (e: Exception) {
        copyErrors.add(payloadFile)
        Logger.error("Copy error for file ${payloadFile.href}")
        Logger.error(e.toString())
    }
}

private fun File.isWithin(base: File): Boolean {
    val basePath = base.canonicalPath
    val path = canonicalPath
    // The added separator stops a sibling such as "/data/tmp2" from matching the base "/data/tmp".
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    return path == basePath || path.startsWith(prefix)
}
