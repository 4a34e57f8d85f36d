/*
 * Listens for global layout passes. Kind 0 asks an OverlayController to refresh its layout on
 * every pass. Any other kind posts a SnippetHelper's runnable to that helper's handler, guarded by
 * the helper's posted flag, so repeated layout passes do not queue it again.
 */
package app.qualedor;

public final class LayoutHook implements android.view.ViewTreeObserver.OnGlobalLayoutListener {

    public final int kind;
    public final Object target;

    public LayoutHook(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        switch (this.kind) {
            case 0:
                ((OverlayController) this.target).refreshLayout();
                return;
            default:
                SnippetHelper snippetHelper = (SnippetHelper) this.target;
                // Post the pending runnable only once until it has run
                if (!snippetHelper.posted) {
                    snippetHelper.posted = true;
                    snippetHelper.handler.post(snippetHelper.runnable);
                    return;
                }
                return;
        }
    }
}
