package app.qualedor

import android.widget.Button
import android.widget.Spinner

/** A category picked in the submit page: the draft takes it and the submit button is brought up to date. */
class ToastCallback(val helper: SnippetHelper, val spinner: Spinner, val button: Button) : () -> Unit {
    override fun invoke() = SnippetHelper.refreshSubmitButton(helper, spinner, button)
}
