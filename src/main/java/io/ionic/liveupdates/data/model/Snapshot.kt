package io.ionic.liveupdates.data.model

import java.io.File

/**
 * A web build of an app on disk: the folder that the app serves from.
 */
data class Snapshot(
    val id: String,
    val buildId: String,
    val path: File
)
