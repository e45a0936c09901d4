/*
 * Self-reposting poll step. While MainActivity.pollingActive is true and the activity is usable,
 * each run checks the saved install result and schedules itself again on the activity's uiHandler,
 * INTERVAL_MS (one second) later. Clearing pollingActive ends the chain at the next run.
 */
package tasks;

import zx.coders.mginstaller.Activities.MainActivity;

/**
 * Kind 7 is MainActivity's polling fallback: while polling is on, it checks the saved install
 * result and posts itself again.
 */
public final class ScheduledTask implements Runnable {
    public static final long INTERVAL_MS = 1000;
    public final int kind;
    public final MainActivity activity;

    public ScheduledTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Checked before any work, so a run that was already queued when polling stopped or the
        // activity became unusable neither checks nor reposts.
        if (!activity.pollingActive || !activity.isUsable()) {
            return;
        }
        activity.checkSavedInstallResult();
        // Read again after the check, because checkSavedInstallResult can change pollingActive. A
        // repost happens only if polling is still on.
        if (activity.pollingActive) {
            activity.uiHandler.postDelayed(this, INTERVAL_MS);
        }
    }
}
