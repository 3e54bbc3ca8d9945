/*
 * Maps a file to itself, or to null if it is a directory or the update's
 * live-update-manifest.json.
 */
package io.ionic.liveupdates

import java.io.File

internal fun diskFilesFilter(updatePath: File): (File) -> File? = { it.takeIf { !it.isDirectory && it.path != updatePath.path + File.separator + "live-update-manifest.json" } }
