/*
 * Submits the draft clip range as a segment. It first refreshes the submit button and then acts
 * only when both startMs and endMs are set. An end that is not after the start gives a toast.
 * Otherwise it disables the button with a busy label and checks the video key, the submitter ID,
 * the category and the times in that order. It then runs a SubmitSegmentsTask on the store's
 * executor or posts the first error to a DispatchTask on the store's handler. Either way a
 * SnippetResultHandler receives the outcome.
 */
package app.qualedor;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import kotlin.jvm.functions.Function0;

public final class StartUploadAction implements Function0<Object> {

    public final Activity activity;

    public final Button button;

    public final boolean darkTheme;

    public final Dialog dialog;

    public final SnippetHelper owner;

    public final Spinner spinner;

    public StartUploadAction(SnippetHelper snippetHelper, Activity activity, Dialog dialog, Button button, Spinner spinner, boolean darkTheme) {
        this.owner = snippetHelper;
        this.activity = activity;
        this.button = button;
        this.darkTheme = darkTheme;
        this.spinner = spinner;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        SnippetHelper.refreshSubmitButton(this.owner, this.spinner, this.button);
        SnippetHelper snippetHelper = this.owner;
        Draft draft = snippetHelper.state;
        Number number = draft.startMs;
        // If either end is unset, the action does nothing beyond refreshing the button.
        if (number != null) {
            int start = number.intValue();
            Number number2 = draft.endMs;
            if (number2 != null) {
                int end = number2.intValue();
                // For example, a start and end of 5000 stop here with a toast, and the button
                // stays enabled.
                if (end <= start) {
                    SnippetHelper.showToast(this.activity, "片段开始和结束时间不能相同", Toast.LENGTH_SHORT);
                } else {
                    Button button = this.button;
                    button.setEnabled(false);
                    button.setText("提交中…");
                    SnippetHelper.applyButtonStyle(button, true, this.darkTheme, true);
                    String category = snippetHelper.state.category;
                    SnippetResultHandler snippetResultHandler = new SnippetResultHandler(snippetHelper, this.activity, this.dialog, button, this.spinner, this.darkTheme);
                    SegmentStore store = snippetHelper.controller;
                    VideoKey videoKey = store.currentKey.get();
                    SettingsSnapshot settings = store.getSettings();
                    // The checks run in order, and the first one that fails supplies the message.
                    // Once error is set, the later checks are skipped.
                    Object error = videoKey == null ? "当前视频信息尚未就绪" : null;
                    if (error == null) {
                        error = !IdGenerator.isValid(settings.userId) ? "请先在模块设置中填写至少 32 位的提交者 ID" : null;
                        if (error == null) {
                            error = !CategoryKeys.categories.contains(category) ? "片段类别无效" : null;
                            if (error == null) {
                                // end <= start was already ruled out above, so only a negative
                                // start can fail this check.
                                error = (start < 0 || end <= start) ? "片段起止时间无效" : null;
                            }
                        }
                    }
                    // error is null only when videoKey was non-null, so the second test holds
                    // whenever the first one does.
                    if (error == null && videoKey != null) {
                        store.executor.execute(new SubmitSegmentsTask(store, videoKey, settings, category, start, end, snippetResultHandler));
                    } else {
                        // Failed checks are posted rather than delivered directly, so the result
                        // handler runs from the store's handler in this case too.
                        store.handler.post(new DispatchTask(snippetResultHandler, (String) error, 3));
                    }
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
