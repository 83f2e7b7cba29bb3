// Replacement for the android-inapp-update library (not served here): an install state as Play's
// app-update library reports it.
package eu.dkaratzas.android.inapp.update

import com.google.android.play.core.install.model.InstallStatus

/**
 * Unlike the library's status, this one carries no update info, so it cannot tell whether an
 * update is available.
 */
class InAppUpdateStatus(val installStatus: Int) {
    val isDownloaded: Boolean
        get() = installStatus == InstallStatus.DOWNLOADED
}
