/*
 * syncApp fails a download when error is set or file is null.
 */
package io.ionic.liveupdates.data.model.network.response

import java.io.File

data class DownloadResponse(
    val error: ErrorResponse?,
    val file: File?
)
