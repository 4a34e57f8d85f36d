/*
 * Clears the owner's activeDialog when this dialog is dismissed, but only if it is still the
 * active one. Dismissing an older dialog therefore never clears a reference to a newer one.
 */
package app.qualedor;

import android.app.Dialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final Dialog dialog;

    public final SnippetHelper owner;

    public DialogDismissListener(SnippetHelper snippetHelper, Dialog dialog) {
        this.owner = snippetHelper;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        SnippetHelper snippetHelper = this.owner;
        if (snippetHelper.activeDialog == this.dialog) {
            snippetHelper.activeDialog = null;
        }
    }
}
