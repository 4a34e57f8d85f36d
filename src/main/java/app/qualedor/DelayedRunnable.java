package app.qualedor;

import app.segments.SkipSegmentClient;
import app.util.ErrorUtils;

import com.calrador.bilisponsorskip.SettingsActivity;

public final class DelayedRunnable implements java.lang.Runnable {
    public final int kind;
    public final SettingsActivity.SettingsFragment fragment;

    public final String input;

    public DelayedRunnable(String input, SettingsActivity.SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.input = input;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        SettingsActivity.SettingsFragment settingsFragment = this.fragment;
        // Kind 0 reports only when version info exists and shows an update is available. Other
        // kinds always report the stats result, whatever it holds. Both hand their results to the
        // activity through runOnUiThread, unless the fragment has been detached meanwhile.
        switch (this.kind) {
            case 0:
                VersionInfo versionInfo = ErrorUtils.loadVersionInfo(this.input);
                if (versionInfo != null && versionInfo.updateAvailable) {
                    SettingsActivity settingsActivity = (SettingsActivity) settingsFragment.getActivity();
                    if (settingsActivity == null) break;
                    settingsActivity.runOnUiThread(new SwitchTask(settingsFragment, this.input, versionInfo, 3));
                    break;
                }
                break;
            default:
                StatsResult statsResult = SkipSegmentClient.fetchUserStats(this.input);
                SettingsActivity settingsActivity2 = (SettingsActivity) settingsFragment.getActivity();
                if (settingsActivity2 == null) break;
                settingsActivity2.runOnUiThread(new StatsUpdateTask(settingsFragment, statsResult, 1));
                break;
        }
    }
}
