/*
 * Holds one app's live-update settings and the state of its latest sync.
 */
package io.ionic.liveupdates

/**
 * An app that the Android app registers for live updates.
 *
 * @param assetPath the assets folder of the web build bundled in the APK, if any
 * @param usesDifferentials whether updates come file by file instead of as one zip
 */
class LiveUpdate(
    val appId: String,
    val channelName: String,
    val usesDifferentials: Boolean = false,
    val assetPath: String? = null
) {
    /**
     * Syncs write this on background threads while other threads read it, so each write must show
     * at once.
     */
    @Volatile
    var appState: AppState = AppState.IDLE
}
