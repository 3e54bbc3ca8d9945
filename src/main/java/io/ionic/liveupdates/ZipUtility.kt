package io.ionic.liveupdates

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipFile

object ZipUtility {
    private const val BUFFER_SIZE = 4096 // chunk size for reading bytes from InputStream

    /**
     * Unzips a given [File] to a new directory named based on the Zip's basename.
     *
     * @param zipFile The zip that should be extracted.
     * @return A [File] directory pointing to the extracted files.
     */
    fun unzip(zipFile: File): File {
        // Example: /x/update.zip extracts into /x/update.
        val filesDirectory = File(zipFile.parent, zipFile.nameWithoutExtension)

        if (!filesDirectory.exists()) {
            // mkdir creates only the last level, which is enough because the zip's own parent
            // directory exists.
            filesDirectory.mkdir()
        }

        ZipFile(zipFile).use { zip ->
            zip.entries().asSequence().forEach { entry ->
                zip.getInputStream(entry).use { input ->

                    val filePath = filesDirectory.path + File.separator + entry.name
                    // skip entries that would resolve outside the target directory
                    if (!File(filePath).canonicalPath.startsWith(filesDirectory.canonicalPath + File.separator)) {
                        // Returning from use skips only this entry, and its stream is still
                        // closed.
                        return@use
                    }
                    if (entry.isDirectory) {
                        // if the entry is a directory, create it
                        File(filePath).mkdir()
                    } else {
                        // if the entry is a file, extracts it
                        File(filePath).parentFile?.let {
                            // if the parent directory doesn't exist, create it.
                            if (!it.exists()) {
                                // mkdirs is used because entries may list a file before its
                                // directories.
                                it.mkdirs()
                            }
                        }

                        // Any existing file at this path is overwritten.
                        extractFile(input, filePath)
                    }
                }
            }
        }

        return filesDirectory
    }

    /**
     * Extracts a zip entry from the given [InputStream] to the destination path.
     *
     * @param inputStream The InputStream of the zip entry.
     * @param destinationPath The destination path of the extracted file.
     */
    private fun extractFile(inputStream: InputStream, destinationPath: String) {
        // use closes the stream even when a read or write throws; closing flushes the buffered
        // bytes, without which the file may end up truncated.
        BufferedOutputStream(FileOutputStream(destinationPath)).use { bos ->
            val bytesIn = ByteArray(BUFFER_SIZE)
            var read: Int
            // read returns -1 at the entry's end, and only the bytes actually read are written,
            // since the last chunk may be short.
            while (inputStream.read(bytesIn).also { read = it } != -1) {
                bos.write(bytesIn, 0, read)
            }
        }
    }
}
