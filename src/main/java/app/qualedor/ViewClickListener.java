package app.qualedor;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Kinds 0 and 1 vote on a segment and pass 1 and 0 respectively as submitVote's last argument.
 * Kind 2 switches to the submit tab.
 */
public final class ViewClickListener implements android.view.View.OnClickListener {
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
     * This constructor is for kind 2. The other constructor takes kind from its caller, which must
     * pass 0 or 1, because any other value reaches the tab branch and its casts fail.
     */
    public ViewClickListener(SnippetHelper snippetHelper, Button button, boolean z, Button button2, FrameLayout frameLayout, Activity activity, Dialog dialog) {
        this.kind = 2;
        this.owner = snippetHelper;
        this.firstView = button;
        this.darkTheme = z;
        this.secondView = button2;
        this.extra = frameLayout;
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
                Button button = (Button) this.firstView;
                Button button2 = (Button) this.secondView;
                FrameLayout frameLayout = (FrameLayout) this.extra;
                Activity activity = this.activity;
                Dialog dialog = (Dialog) this.detail;
                SnippetHelper snippetHelper = this.owner;
                boolean z = this.darkTheme;
                // The two tab buttons swap selection first. The frame is then emptied and refilled
                // with a new submit page, which receives the dialog.
                SnippetHelper.setTabSelected(button, false, z);
                SnippetHelper.setTabSelected(button2, true, z);
                frameLayout.removeAllViews();
                frameLayout.addView(snippetHelper.buildSubmitPage(activity, z, dialog), new FrameLayout.LayoutParams(-1, -1));
                break;
        }
    }

    public ViewClickListener(ImageView imageView, ImageView imageView2, SnippetHelper snippetHelper, boolean z, Segment segment, TextView textView, Activity activity, int i) {
        this.kind = i;
        this.firstView = imageView;
        this.secondView = imageView2;
        this.owner = snippetHelper;
        this.darkTheme = z;
        this.extra = segment;
        this.detail = textView;
        this.activity = activity;
    }
}
