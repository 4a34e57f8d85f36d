/*
 * Handles the result of either a snippet submission or a snippet list refresh through one function
 * object, with the constructor used setting the mode. The dialog and view fields are stored as
 * loose types and cast back in invoke, and each mode relies on the types its own constructor
 * passed in. In mode 0 the result must be an ApiResponse, and in mode 1 a FetchResult.
 */
package app.qualedor

import android.app.Activity
import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

/** 片段提交与片段列表刷新的结果回调 */
internal class SnippetResultHandler private constructor(
    private val helper: SnippetHelper,
    private val activity: Activity,
    private val button: Button,
    private val darkTheme: Boolean,
    private val dialog: KeyEvent.Callback,
    private val view: View,
    private val mode: Int
) : (Any?) -> Unit {

    /** Submit callback: setButtonState(submitting=false), on success reset draft+dismiss+toast, on failure reset button+UI+toast */
    constructor(
        helper: SnippetHelper,
        activity: Activity,
        dialog: Dialog,
        button: Button,
        spinner: Spinner,
        darkTheme: Boolean
    ) : this(helper, activity, button, darkTheme, dialog, spinner, mode = 0)

    /** Refresh callback: setButtonState, render segments and toast, or toast failure */
    constructor(
        helper: SnippetHelper,
        activity: Activity,
        button: Button,
        panel: LinearLayout,
        title: TextView,
        darkTheme: Boolean
    ) : this(helper, activity, button, darkTheme, panel, title, mode = 1)

    /**
     * Mode 0 comes only from the Dialog/Spinner constructor, and every other value is treated as a
     * refresh.
     */
    override fun invoke(result: Any?) {
        when (mode) {
            0 -> {
                val api = result as ApiResponse
                helper.setButtonState(button, submitting = false, darkTheme = darkTheme, done = true)
                if (api.success) {
                    // A successful submit clears the start and end times in the helper's shared
                    // draft, so the next snippet starts with no range selected.
                    val draft = helper.state
                    draft.startMs = null
                    draft.endMs = null
                    (dialog as Dialog).dismiss()
                    SnippetHelper.showToast(activity, "片段提交成功", Toast.LENGTH_SHORT)
                } else {
                    button.text = "提交"
                    // After a failure, the submit button's state is worked out again from the
                    // spinner, so the user can retry.
                    SnippetHelper.refreshSubmitButton(helper, view as Spinner, button)
                    SnippetHelper.showToast(activity, errorMessage("提交失败", api), Toast.LENGTH_LONG)
                }
            }
            else -> {
                val fetch = result as FetchResult
                helper.setButtonState(button, submitting = false, darkTheme = darkTheme, done = false)
                // Enables the button and sets its label directly, whatever setButtonState has just
                // done, so a refresh can always be run again.
                button.isEnabled = true
                button.text = "刷新"
                // Only SegmentsSuccess and RetryableFailure are handled; any other FetchResult
                // throws NoWhenBranchMatchedException.
                when (fetch) {
                    is SegmentsSuccess -> {
                        helper.renderSegments(dialog as LinearLayout, view as TextView, activity, darkTheme, fetch.segments)
                        SnippetHelper.showToast(activity, "片段列表已刷新", Toast.LENGTH_SHORT)
                    }
                    is RetryableFailure -> SnippetHelper.showToast(activity, "刷新失败：${fetch.message}", Toast.LENGTH_LONG)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }
}
