/*
 * Runs one of four deferred jobs, chosen by kind. Kind 0 replaces the controller's active player
 * toast: it dismisses the previous toast and shows a new one through reflected service methods.
 * Kind 1 sends a username update and posts a kind 2 task to the activity's UI thread. Kind 2
 * updates the preference on success or rolls it back on failure. Any other kind installs the
 * player hooks.
 */
package app.qualedor

import android.app.Application
import android.widget.Toast
import androidx.preference.EditTextPreference
import app.segments.SkipSegmentClient
import app.util.invokeMethod
import com.calrador.bilisponsorskip.SettingsActivity
import com.calrador.bilisponsorskip.XposedInit
import de.robv.android.xposed.callbacks.XC_LoadPackage

/**
 * The branch is chosen by kind, and the other fields are reused per branch exactly as each
 * constructor assigns them.
 */
class ShowTask : Runnable {
    /**
     * Builds a kind 0 task. Here service is the receiver of the reflected show and dismiss calls.
     */
    constructor(
        controller: NoticeController,
        message: String,
        action: DialogActionCallback,
        dismissAction: NoOpAction,
        service: Any?
    ) {
        this.kind = 0
        this.target = controller
        this.text = message
        this.first = action
        this.second = dismissAction
        this.third = service
    }

    /**
     * Builds the kind 2 step. The preference goes into first and the activity into second, the
     * reverse of kind 1's layout.
     */
    constructor(
        result: ApiResponse,
        preference: EditTextPreference,
        activity: SettingsActivity,
        username: String,
        previousUsername: String
    ) {
        this.kind = 2
        this.target = result
        this.first = preference
        this.second = activity
        this.text = username
        this.third = previousUsername
    }

    /**
     * General constructor; kind selects the branch in run.
     */
    constructor(text: Any?, target: Any?, first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.text = text
        this.target = target
        this.first = first
        this.second = second
        this.third = third
    }

    override fun run() {
        when (kind) {
            0 -> {
                val controller = target as NoticeController
                val message = text as String
                val action = first as DialogActionCallback
                val dismissAction = second as NoOpAction
                val error = runCatching {
                    // getAndSet(null) takes the old toast atomically, so two tasks cannot both
                    // take and dismiss the same toast.
                    val previous = controller.activeToast.getAndSet(null)
                    if (previous != null) {
                        invokeMethod(third, controller.dismissMethod, previous)
                    }
                    val toast = controller.buildToast(message, action, dismissAction)
                    // The new toast is recorded before show is invoked. A dismiss callback fired
                    // during show can then match it through compareAndSet.
                    controller.activeToast.set(toast)
                    invokeMethod(third, controller.showMethod, toast)
                }.exceptionOrNull()
                if (error != null) {
                    // A failure anywhere in dismiss, build or show leaves no toast recorded as
                    // active.
                    controller.activeToast.set(null)
                    Logger.error("failed to show interactive player notice", error)
                }
            }
            1 -> {
                // Kind 1 layout: text is the user id, target the new username, first the activity,
                // second the preference, and third the previous username.
                val userId = text as String
                val username = target as String
                // The result of this call is handed to a kind 2 task on the activity's UI thread,
                // which is where the preference and the toast are touched.
                val result = SkipSegmentClient.setUsername(userId, username)
                val activity = first as SettingsActivity
                val previousUsername = third as String
                activity.runOnUiThread(
                    ShowTask(result, second as EditTextPreference, activity, username, previousUsername)
                )
            }
            2 -> {
                val result = target as ApiResponse
                val activity = second as SettingsActivity
                val preference = first as EditTextPreference
                if (result.success) {
                    preference.summary = SettingsActivity.usernameSummary(text as String)
                    Toast.makeText(activity, "\u7528\u6237\u540d\u5df2\u66f4\u65b0", Toast.LENGTH_SHORT).show()
                } else {
                    // Restore the previous username when the update fails
                    val editor = activity.preferences().edit()
                    val previousUsername = third as String
                    // Rolls back the stored username, the preference's text and its summary, so
                    // all three agree on the previous value.
                    editor.putString("username", previousUsername).apply()
                    preference.text = previousUsername
                    preference.summary = SettingsActivity.usernameSummary(previousUsername)
                    Toast.makeText(
                        activity,
                        "\u7528\u6237\u540d\u66f4\u65b0\u5931\u8d25\uff1a" + result.message.replace('\n', ' ').take(100),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            else -> {
                // In this branch text is the XposedInit, target the controller, first the
                // load-package parameters, second the store and third the application.
                val store = second as SegmentStore
                val application = third as Application
                XposedInit.installPlayerHooks(
                    text as XposedInit,
                    target as NoticeController,
                    first as XC_LoadPackage.LoadPackageParam,
                    store,
                    application
                )
            }
        }
    }

    val kind: Int
    val target: Any?
    val second: Any?
    val text: Any?
    val third: Any?
    val first: Any?
}
