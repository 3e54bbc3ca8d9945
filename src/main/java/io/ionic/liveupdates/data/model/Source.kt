/*
 * Whether a successful sync downloaded a snapshot or kept the applied one.
 */
package io.ionic.liveupdates.data.model

enum class Source {
    DOWNLOAD,
    CACHE
}
