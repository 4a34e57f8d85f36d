/*
 * Looks up the settings fragment when run, not when created, and refreshes it. Kind 0 refreshes
 * its summaries and any other kind its status. When the lookup finds no fragment, nothing happens,
 * so a runnable that outlives its fragment does no work.
 */
package app.qualedor;

import com.calrador.bilisponsorskip.SettingsActivity;

public final class SettingsRunnable implements Runnable {

    public final int kind;
    public final SettingsActivity activity;

    public SettingsRunnable(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override
    public final void run() {
        SettingsActivity.SettingsFragment settingsFragment;
        switch (this.kind) {
            case 0:
                settingsFragment = this.activity.findSettingsFragment();
                if (settingsFragment != null) {
                    settingsFragment.refreshSummaries();
                    break;
                }
                break;
            default:
                settingsFragment = this.activity.findSettingsFragment();
                if (settingsFragment != null) {
                    settingsFragment.refreshStatus();
                    break;
                }
                break;
        }
    }
}
