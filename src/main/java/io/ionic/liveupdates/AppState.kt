/*
 * States an app passes through in a sync, kept in LiveUpdate.appState.
 */
package io.ionic.liveupdates

enum class AppState {
    IDLE,
    CHECKING,
    DOWNLOADING,
    DOWNLOADED,
    UNPACKING,
    COPYING,
    COPIED,
    VERIFYING,
    UPDATED,
    CANCELED,
    FAILED
}
