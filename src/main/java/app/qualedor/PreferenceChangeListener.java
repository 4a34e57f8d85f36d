/*
 * Reacts to any shared preference change by posting a DispatchTask of kind 2, carrying the changed
 * key and the settings activity, to the window's decor view, so the work runs later on the UI
 * thread. If there is no window or no decor view, the change is dropped.
 */
package app.qualedor;

import android.view.View;
import android.view.Window;

import com.calrador.bilisponsorskip.SettingsActivity;

public final class PreferenceChangeListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    public final SettingsActivity settingsActivity;

    public PreferenceChangeListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
        Window window = this.settingsActivity.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                decorView.post(new DispatchTask(key, this.settingsActivity, 2));
            }
        }
    }
}
