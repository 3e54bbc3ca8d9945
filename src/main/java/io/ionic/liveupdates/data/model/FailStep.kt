/*
 * The step a failed sync stopped at, as carried by FailResult.
 */
package io.ionic.liveupdates.data.model

enum class FailStep {
    CHECK,
    CANCEL,
    DOWNLOAD,
    COPY,
    UNPACK,
    VERIFY,
    UPDATE
}
