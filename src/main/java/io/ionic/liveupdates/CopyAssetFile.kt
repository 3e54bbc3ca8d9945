package io.ionic.liveupdates

import android.content.Context

import io.ionic.liveupdates.data.model.PayloadFile

import java.io.File
import java.io.FileOutputStream

/**
 * Copies a single file from Android assets to the temporary directory.
 *
 * The file keeps its relative path from the assets folder below the temporary
 * directory. Both streams are closed after the copy. Any errors during the copy
 * operation are logged and tracked for reporting.
 *
 * @param payloadFile The file to copy from assets
 * @param appDir Base application directory
 * @param tempDirPath Temporary directory path for processing
 * @param originalAssetsPath Path to assets folder in APK
 * @param context Android context for accessing assets
 * @param copyErrors List to collect any files that failed to copy
 */
internal fun copyAssetFile(
    payloadFile: PayloadFile,
    appDir: File,
    tempDirPath: String,
    originalAssetsPath: String,
    context: Context,
    copyErrors: MutableList<PayloadFile>
) {
    val destinationFile = File(appDir, "$tempDirPath${File.separator}${payloadFile.href}")
    Logger.debug("Copying existing web file from asset path $originalAssetsPath${File.separator}${payloadFile.href} to ${destinationFile.absolutePath}")

    try {
        // Checked before the asset is opened, so an escaping href writes nothing and is recorded
        // as a copy error.
        if (!destinationFile.isWithin(File(appDir, tempDirPath))) {
            throw SecurityException("File ${payloadFile.href} resolves outside of its base directory")
        }
        // A missing asset throws here and ends up in copyErrors. use closes the input stream even
        // if creating or writing the destination fails.
        context.assets.open("$originalAssetsPath${File.separator}${payloadFile.href}").use { inputStream ->
            destinationFile.parentFile?.mkdirs()
            // Returns false when the file already exists. FileOutputStream then truncates it, so
            // an existing file is overwritten.
            destinationFile.createNewFile()
            FileOutputStream(destinationFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }
    } catch (e: Exception) {
        copyErrors.add(payloadFile)
        Logger.error("Copy error for file ${payloadFile.href}")
        Logger.error(e.toString())
    }
}

/**
 * Canonical paths resolve ".." and symlinks first. The separator suffix keeps "/x/tmp2" from
 * counting as inside "/x/tmp". The base itself counts as within.
 */
private fun File.isWithin(base: File): Boolean {
    val basePath = base.canonicalPath
    val path = canonicalPath
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    return path == basePath || path.startsWith(prefix)
}
