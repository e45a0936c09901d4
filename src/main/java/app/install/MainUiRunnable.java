/*
 * Runs a wrapped Runnable only while MainActivity is usable, and logs any exception it throws
 * instead of letting it escape to the caller.
 */
package app.install;

import android.util.Log;

import zx.coders.mginstaller.Activities.MainActivity;

public final class MainUiRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final Runnable callback;

    public MainUiRunnable(MainActivity activity, Runnable runnable, int i) {
        this.action = i;
        this.activity = activity;
        this.callback = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        Runnable runnable = this.callback;
        MainActivity mainActivity = this.activity;
        switch (i) {
            // Action 0 only guards the callback and calls it without a null check, so it needs a
            // non-null callback.
            case 0:
                if (mainActivity.isUsable()) {
                    try {
                        runnable.run();
                        return;
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error in UI action", e);
                        return;
                    }
                }
                return;
            default:
                if (mainActivity.isUsable()) {
                    // Any other action dismisses the permission dialog first, even when the
                    // callback is null.
                    mainActivity.dismissPermissionDialog();
                    if (runnable != null) {
                        try {
                            runnable.run();
                            return;
                        } catch (Exception e) {
                            Log.e("MainActivity", "Error in onAllow", e);
                            return;
                        }
                    }
                    return;
                }
                return;
        }
    }
}
