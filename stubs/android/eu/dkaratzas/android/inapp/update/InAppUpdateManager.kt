// Replacement for the android-inapp-update library (not served here), handing on to Play's
// app-update library: it checks for an update, starts the update flow for result with the given
// request code, reports install states and completes a downloaded update.
package eu.dkaratzas.android.inapp.update

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Unlike the library's manager, this one does not observe the activity's lifecycle, so it neither
 * resumes updates by itself when the activity resumes nor unregisters its install listener when
 * the activity is destroyed.
 */
class InAppUpdateManager private constructor(private val activity: Activity, private val requestCode: Int) {

    interface InAppUpdateHandler {
        fun onInAppUpdateError(code: Int, error: Throwable?)
        fun onInAppUpdateStatus(status: InAppUpdateStatus?)
    }

    /** Play's update manager that does the work. */
    var appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    private var resumeUpdates = true
    private var mode = Constants.UpdateMode.FLEXIBLE
    private var handler: InAppUpdateHandler? = null
    private val installListener = InstallStateUpdatedListener { state ->
        handler?.onInAppUpdateStatus(InAppUpdateStatus(state.installStatus()))
    }

    fun resumeUpdates(resume: Boolean) = apply { resumeUpdates = resume }

    fun mode(mode: Constants.UpdateMode) = apply { this.mode = mode }

    /** The handler shows the snackbar here, so its texts are not kept. */
    fun snackBarMessage(message: String) = this

    fun snackBarAction(action: String) = this

    fun handler(handler: InAppUpdateHandler) = apply { this.handler = handler }

    fun checkForAppUpdate() {
        appUpdateManager.registerListener(installListener)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            val availability = info.updateAvailability()
            if (availability == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(mode.type) ||
                resumeUpdates && availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) {
                startUpdate(info)
            } else if (resumeUpdates && info.installStatus() == InstallStatus.DOWNLOADED) {
                handler?.onInAppUpdateStatus(InAppUpdateStatus(InstallStatus.DOWNLOADED))
            }
        }.addOnFailureListener { handler?.onInAppUpdateError(ERROR_UPDATE_CHECK, it) }
    }

    private fun startUpdate(info: AppUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(info, mode.type, activity, requestCode)
        } catch (e: Exception) {
            handler?.onInAppUpdateError(ERROR_UPDATE_FLOW, e)
        }
    }

    fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    companion object {
        const val ERROR_UPDATE_CHECK = 100
        const val ERROR_UPDATE_FLOW = 101

        fun Builder(activity: Activity, requestCode: Int) = InAppUpdateManager(activity, requestCode)
    }
}
