/*
 * Handles clicks in the snippet dialog. Kinds 0 and 1 vote on one segment through
 * SnippetHelper.submitVote. They pass the two vote icons, the count label and a final argument of
 * 1 for kind 0 and 0 for kind 1. Kind 2 switches to the submit tab: it unselects the first tab and
 * selects the second. It then replaces the content frame's single child with the owner's submit
 * page, built with the dialog.
 */
package app.qualedor;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewClickListener implements android.view.View.OnClickListener {
    /**
     * The tab constructor sets 2; the vote constructor sets whatever the caller passes. Any value
     * other than 0 or 1 takes the tab branch, so vote callers must pass 0 or 1.
     */
    public final int kind;

    public final android.view.View firstView;

    public final boolean darkTheme;

    // The Segment for the vote kinds, the content FrameLayout for kind 2
    public final Object extra;

    public final android.view.View secondView;

    public final Activity activity;

    // A TextView for the vote kinds, the Dialog for kind 2
    public final KeyEvent.Callback detail;

    public final SnippetHelper owner;

    /**
     * Tab constructor. It stores the content frame in extra and the dialog in detail, where the
     * default branch casts them back.
     */
    public ViewClickListener(SnippetHelper snippetHelper, Button button, boolean darkTheme, Button submitTab, FrameLayout content, Activity activity, Dialog dialog) {
        this.kind = 2;
        this.owner = snippetHelper;
        this.firstView = button;
        this.darkTheme = darkTheme;
        this.secondView = submitTab;
        this.extra = content;
        this.activity = activity;
        this.detail = dialog;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0:
                SnippetHelper.submitVote((ImageView) this.firstView, (ImageView) this.secondView, this.owner, this.darkTheme, (Segment) this.extra, (TextView) this.detail, this.activity, 1);
                break;
            case 1:
                SnippetHelper.submitVote((ImageView) this.firstView, (ImageView) this.secondView, this.owner, this.darkTheme, (Segment) this.extra, (TextView) this.detail, this.activity, 0);
                break;
            default:
                FrameLayout frameLayout = (FrameLayout) this.extra;
                SnippetHelper.setTabSelected((Button) this.firstView, false, this.darkTheme);
                SnippetHelper.setTabSelected((Button) this.secondView, true, this.darkTheme);
                // Clearing the frame first keeps exactly one page in it, as the segments-tab
                // switch also does.
                frameLayout.removeAllViews();
                frameLayout.addView(this.owner.buildSubmitPage(this.activity, this.darkTheme, (Dialog) this.detail), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                break;
        }
    }

    /**
     * Vote constructor. kind must be 0 or 1 for the Segment and TextView casts in onClick to be
     * reached.
     */
    public ViewClickListener(ImageView upVote, ImageView downVote, SnippetHelper snippetHelper, boolean darkTheme, Segment segment, TextView voteCount, Activity activity, int kind) {
        this.kind = kind;
        this.firstView = upVote;
        this.secondView = downVote;
        this.owner = snippetHelper;
        this.darkTheme = darkTheme;
        this.extra = segment;
        this.detail = voteCount;
        this.activity = activity;
    }
}
