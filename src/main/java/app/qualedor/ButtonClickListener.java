/*
 * Handles two kinds of click, chosen by the constructor used. Kind 0 refreshes the segment list.
 * It disables the button and shows a busy label, then hands a SnippetResultHandler to the owner's
 * SegmentStore. With no current video key it posts a TaskRunnable to the store's handler;
 * otherwise it runs a SwitchTask with the key on the store's executor. Kind 1 switches tabs: it
 * marks this button selected and the sibling tab unselected, then puts the owner's segments page
 * into the content frame.
 */
package app.qualedor;

import android.app.Activity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.TaskRunnable;

public final class ButtonClickListener implements android.view.View.OnClickListener {
    /**
     * Fixed by the constructor: 1 for the tab constructor and 0 for the refresh constructor.
     * onClick treats any value other than 0 as the tab switch.
     */
    public final int kind;

    public final Button button;

    public final boolean darkTheme;

    public final Activity activity;

    // A LinearLayout for kind 0, the other tab Button for kind 1
    public final android.view.View siblingView;

    // A TextView for kind 0, the content FrameLayout for kind 1
    public final android.view.View targetView;

    public final SnippetHelper owner;

    /**
     * Tab constructor. It stores the other tab and the content frame in siblingView and
     * targetView, so the casts in the default branch hold.
     */
    public ButtonClickListener(SnippetHelper snippetHelper, Button button, boolean darkTheme, Button otherTab, FrameLayout content, Activity activity) {
        this.kind = 1;
        this.button = button;
        this.owner = snippetHelper;
        this.darkTheme = darkTheme;
        this.siblingView = otherTab;
        this.targetView = content;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0:
                Button button = this.button;
                // While the button is disabled, further taps are ignored until something enables
                // it again. The button is passed on to the result handler.
                button.setEnabled(false);
                button.setText("刷新中…");
                SnippetHelper.applyButtonStyle(button, true, this.darkTheme, false);
                // These casts hold only for kind 0, whose constructor stores the list and the
                // title in siblingView and targetView.
                SnippetResultHandler snippetResultHandler = new SnippetResultHandler(this.owner, this.activity, button, (LinearLayout) this.siblingView, (TextView) this.targetView, this.darkTheme);
                SegmentStore store = this.owner.controller;
                // The key is read once, and that same snapshot both picks the branch and goes into
                // the task.
                VideoKey videoKey = store.currentKey.get();
                if (videoKey == null) {
                    // With no key nothing is fetched. TaskRunnable kind 3 is posted to the store's
                    // handler and delivers to the result handler.
                    store.handler.post(new TaskRunnable(3, snippetResultHandler));
                } else {
                    // With a key, the work runs on the store's executor as SwitchTask kind 5.
                    store.executor.execute(new SwitchTask(store, videoKey, snippetResultHandler, 5));
                }
                break;
            default:
                SnippetHelper.setTabSelected(this.button, true, this.darkTheme);
                SnippetHelper.setTabSelected((Button) this.siblingView, false, this.darkTheme);
                FrameLayout frameLayout = (FrameLayout) this.targetView;
                // The frame holds one page at a time. It is emptied before the new segments page
                // is added at full width and height.
                frameLayout.removeAllViews();
                frameLayout.addView(this.owner.buildSegmentsPage(this.activity, this.darkTheme), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                break;
        }
    }

    /**
     * Refresh constructor, which sets kind 0.
     */
    public ButtonClickListener(SnippetHelper snippetHelper, Activity activity, Button button, LinearLayout list, TextView title, boolean darkTheme) {
        this.kind = 0;
        this.button = button;
        this.owner = snippetHelper;
        this.darkTheme = darkTheme;
        this.activity = activity;
        this.siblingView = list;
        this.targetView = title;
    }
}
