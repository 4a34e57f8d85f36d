/*
 * Marks the start and end of a clip from the current playback position. It writes them into the
 * owner's draft state and updates the start and end labels. Kind 0 records the start: it stores
 * the position as startMs, clears endMs and reveals the end controls. Kind 1 records the end: with
 * no start it shows a toast, and otherwise it orders the stored start and the current position so
 * that startMs is never after endMs. Both kinds then refresh the submit button and return kotlin
 * Unit.
 */
package app.qualedor;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.jvm.functions.Function0;

public final class ClipRangeAction implements Function0<Object> {
    public final int kind;
    public final SnippetHelper owner;
    // The Activity for kind 1, a Button for kind 0
    public final KeyEvent.Callback host;
    public final TextView startView;
    public final TextView endView;
    public final Spinner spinner;
    public final Button button;

    /**
     * Kind 1 constructor. host is the Activity that shows the toast, and button is the submit
     * button refreshed at the end.
     */
    public ClipRangeAction(SnippetHelper snippetHelper, Activity activity, TextView startView, TextView endView, Spinner spinner, Button button) {
        this.kind = 1;
        this.owner = snippetHelper;
        this.host = activity;
        this.startView = startView;
        this.endView = endView;
        this.spinner = spinner;
        this.button = button;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                SnippetHelper snippetHelper = this.owner;
                // Setting a new start drops any earlier end, so a range is always built start
                // first.
                snippetHelper.state.startMs = Integer.valueOf(snippetHelper.controller.currentPlayback().currentPositionMs);
                snippetHelper.state.endMs = null;
                Number number = snippetHelper.state.startMs;
                if (number == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                String startText = SnippetHelper.formatTime(number.intValue());
                this.startView.setText("开始：".concat(startText));
                this.endView.setText("结束：未设置");
                // The end-marking button and the end label appear only once a start exists.
                this.button.setVisibility(View.VISIBLE);
                this.endView.setVisibility(View.VISIBLE);
                // For kind 0, host holds the submit button, so it is cast back to Button here.
                SnippetHelper.refreshSubmitButton(snippetHelper, this.spinner, (Button) this.host);
                return kotlin.Unit.INSTANCE;
            default:
                SnippetHelper snippetHelper2 = this.owner;
                // An end can only be marked after a start has been recorded.
                if (snippetHelper2.state.startMs == null) {
                    SnippetHelper.showToast((Activity) this.host, "请先点击“片段现在开始”", Toast.LENGTH_SHORT);
                } else {
                    UiSnapshot playback = snippetHelper2.controller.currentPlayback();
                    Number number2 = snippetHelper2.state.startMs;
                    if (number2 == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    int start = number2.intValue();
                    int position = playback.currentPositionMs;
                    // min and max allow the end to be marked at an earlier playback time than the
                    // start. For example, a start of 90000 and a position of 30000 give startMs
                    // 30000 and endMs 90000.
                    snippetHelper2.state.startMs = Integer.valueOf(Math.min(start, position));
                    // When the position equals the start, both values are the same.
                    // StartUploadAction later rejects that with its equal-time toast.
                    snippetHelper2.state.endMs = Integer.valueOf(Math.max(start, position));
                    Number number3 = snippetHelper2.state.startMs;
                    if (number3 == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    String startText2 = SnippetHelper.formatTime(number3.intValue());
                    this.startView.setText("开始：".concat(startText2));
                    Number number4 = snippetHelper2.state.endMs;
                    if (number4 == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    String endText = SnippetHelper.formatTime(number4.intValue());
                    this.endView.setText("结束：".concat(endText));
                    SnippetHelper.refreshSubmitButton(snippetHelper2, this.spinner, this.button);
                }
                return kotlin.Unit.INSTANCE;
        }
    }

    /**
     * Kind 0 constructor. button is the end-marking control and submitButton is stored in host.
     */
    public ClipRangeAction(SnippetHelper snippetHelper, TextView startView, TextView endView, Button button, Spinner spinner, Button submitButton) {
        this.kind = 0;
        this.owner = snippetHelper;
        this.startView = startView;
        this.endView = endView;
        this.button = button;
        this.spinner = spinner;
        this.host = submitButton;
    }
}
