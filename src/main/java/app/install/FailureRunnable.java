/*
 * Carries a failure from background work to the UI thread. The two constructors store different
 * types in first and second, and kind selects how run casts them. Kind 1 must come with the
 * TextView and Exception form and other kinds with the title and lines form, or the cast fails.
 */
package app.install;

import android.widget.TextView;

import java.util.List;

import zx.coders.mginstaller.Activities.MainActivity;

/**
 * UI-thread work after a failure. Kind 1 shows a details-loading failure in the dialog's name
 * view; kind 2 ends the running install's UI and shows the install error dialog.
 */
public final class FailureRunnable implements Runnable {
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final int kind;

    public FailureRunnable(MainActivity activity, String title, List<String> lines, int kind) {
        this.activity = activity;
        this.first = title;
        this.second = lines;
        this.kind = kind;
    }

    public FailureRunnable(MainActivity activity, TextView nameView, Exception error, int kind) {
        this.activity = activity;
        this.first = nameView;
        this.second = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                // Nothing is shown if the activity reports that it is not usable.
                if (activity.isUsable()) {
                    Exception error = (Exception) second;
                    ((TextView) first).setText("❌ خطا در دریافت اطلاعات: " + error.getMessage());
                }
                return;
            default:
                // The install is over: its progress dialog closes and a new one may start.
                activity.waitingForSystemDialog = false;
                activity.resetInstallUi();
                activity.installing = false;
                // The flags are cleared and the UI reset before the dialog is shown, so it opens
                // once the install state is over.
                activity.showInstallErrorDialog((String) first, (List<String>) second);
                return;
        }
    }
}
