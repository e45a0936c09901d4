/*
 * Applies one installer progress report to the activity's progress panel, as a Runnable posted to
 * the UI thread. The bar, the counter and the step markers change only when the step differs from
 * the activity's stored currentStep. That stored value is shared with every other update, so
 * repeats of the same step do not restart the counter animation. The detail line and title are
 * refreshed on every run.
 */
package app.install;

import android.util.Log;

import app.apk.ApkInstaller;
import zx.coders.mginstaller.Activities.MainActivity;

public final class ProgressUpdater implements Runnable {
    public final MainActivity activity;
    public final int progress;
    public final String label, detail;

    public ProgressUpdater(MainActivity activity, int progress,
                           String label, String detail) {
        this.activity = activity;
        this.progress = progress;
        this.label = label;
        this.detail = detail;
    }

    @Override
    public final void run() {
        String detail = this.detail;
        String label = this.label;
        MainActivity activity = this.activity;
        // progressView being null means the progress panel is not shown, so the whole update is
        // skipped.
        if (activity.isUsable() && activity.progressView != null) {
            try {
                int currentStep = activity.currentStep;
                // currentStep is updated here, so a later post with the same value counts as
                // unchanged.
                boolean changed = this.progress != currentStep;
                if (changed) {
                    activity.currentStep = this.progress;

                    if (activity.progressBar != null) {
                        // Switching off indeterminate mode makes the bar show the numeric value
                        // instead of the spinning style.
                        activity.progressBar.setIndeterminate(false);
                        activity.progressBar.setProgress(this.progress);
                    }

                    if (activity.progressCounter != null) {
                        // The counter is capped at 100 while the bar gets the raw value; e.g. 130
                        // sets the bar to 130 but animates the counter only to 100.
                        activity.animateCounterTo(Math.min(this.progress, 100));
                    }
                }

                if (activity.progressDetail != null) {
                    // Written on every run, changed or not, as "label • detail".
                    activity.progressDetail.setText(label + " • " + detail);
                }

                ApkInstaller installer = activity.installer;
                // A missing installer gives an empty name, so the title keeps whatever it showed
                // before.
                String appName =  (installer != null ? installer.appName : "");
                if (activity.progressTitle != null && !appName.isEmpty()) {
                    activity.progressTitle.setText(appName);
                }

                // Each step is paired with a threshold in steps of 20 up to 100; e.g. progress 45
                // passes 45 with thresholds 20, 40, 60, 80 and 100 for steps 1 to 5. At 100 or
                // more these calls are skipped.
                if (changed && this.progress < 100) {
                    activity.updateStepStatus(1, this.progress, 20);
                    activity.updateStepStatus(2, this.progress, 40);
                    activity.updateStepStatus(3, this.progress, 60);
                    activity.updateStepStatus(4, this.progress, 80);
                    activity.updateStepStatus(5, this.progress, 100);
                }
            } catch (Exception e) {
                // Any failure in the view updates is logged so the UI thread keeps running.
                Log.e("MainActivity", "Error updating progress", e);
            }
        }
    }
}
