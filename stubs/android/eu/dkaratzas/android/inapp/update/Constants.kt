// Replacement for the android-inapp-update library (not served here): its update modes.
package eu.dkaratzas.android.inapp.update

import com.google.android.play.core.install.model.AppUpdateType

object Constants {
    enum class UpdateMode(val type: Int) {
        FLEXIBLE(AppUpdateType.FLEXIBLE),
        IMMEDIATE(AppUpdateType.IMMEDIATE)
    }
}
