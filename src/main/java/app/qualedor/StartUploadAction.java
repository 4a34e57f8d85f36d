package app.qualedor;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.Spinner;

import kotlin.jvm.functions.Function0;

import java.security.SecureRandom;

/**
 * Submits the current clip. Nothing happens unless both start and end are set, and equal or
 * reversed times only show a toast.
 */
public final class StartUploadAction implements Function0<Object> {

    public final Activity activity;

    public final Button button;

    public final boolean darkTheme;

    public final Dialog dialog;

    public final SnippetHelper owner;

    public final Spinner spinner;

    public StartUploadAction(SnippetHelper snippetHelper, Activity activity, Dialog dialog, Button button, Spinner spinner, boolean z) {
        this.owner = snippetHelper;
        this.activity = activity;
        this.button = button;
        this.darkTheme = z;
        this.spinner = spinner;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        SnippetHelper.refreshSubmitButton(this.owner, this.spinner, this.button);
        SnippetHelper snippetHelper = this.owner;
        Draft snippetState = snippetHelper.state;
        Number number = snippetState.startMs;
        if (number != null) {
            int start = number.intValue();
            Number number2 = snippetState.endMs;
            if (number2 != null) {
                int end = number2.intValue();
                Activity activity = this.activity;
                // This is checked before the button is disabled, so a rejected range leaves the
                // button usable.
                if (end <= start) {
                    SnippetHelper.showToast(activity, "片段开始和结束时间不能相同", 0);
                } else {
                    Button button = this.button;
                    // The button is disabled before dispatch so further taps cannot start a second
                    // submission while this one is pending.
                    button.setEnabled(false);
                    button.setText("提交中…");
                    SnippetHelper.applyButtonStyle(button, true, this.darkTheme, true);
                    String category = snippetHelper.state.category;
                    SnippetResultHandler snippetResultHandler = new SnippetResultHandler(snippetHelper, this.activity, this.dialog, button, this.spinner, this.darkTheme);
                    SegmentStore skipController = snippetHelper.controller;
                    VideoKey videoKey = (VideoKey) skipController.currentKey.get();
                    SettingsSnapshot skipSession = skipController.getSettings();
                    // Checks run in order and keep only the first failure: video not ready, user
                    // ID, unknown category, then range. Failures reach the handler through a
                    // posted task and are never thrown.
                    Object error = videoKey == null ? "当前视频信息尚未就绪" : null;
                    if (error == null) {
                        SecureRandom random = IdGenerator.random;
                        error = !IdGenerator.isValidUserId(skipSession.userId) ? "请先在模块设置中填写至少 32 位的提交者 ID" : null;
                        if (error == null) {
                            error = !CategoryKeys.categories.contains(category) ? "片段类别无效" : null;
                            if (error == null) {
                                error = (start < 0 || end <= start) ? "片段起止时间无效" : null;
                            }
                        }
                    }
                    // videoKey is tested again here so SubmitSegmentsTask never receives null.
                    if (error == null && videoKey != null) {
                        skipController.executor.execute(new SubmitSegmentsTask(skipController, videoKey, skipSession, category, start, end, snippetResultHandler));
                    } else {
                        skipController.handler.post(new DispatchTask(snippetResultHandler, (String) error, 3));
                    }
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
