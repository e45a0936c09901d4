/*
 * Pushes one progress snapshot into the searching dialog's percent bar and message, as a Runnable
 * posted to the UI thread. Each instance carries a fixed percent and message. Run does nothing
 * unless the activity is usable and its searchingDialog exists and is still showing. This lets
 * posts that arrive after the dialog closes be dropped quietly.
 */
package app.install;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.ProgressReporter;
import zx.coders.mginstaller.Activities.MainActivity;

public final class DialogProgressUpdater implements Runnable {
    /**
     * Only used to reach the owning activity and its searchingDialog.
     */
    public final ProgressReporter task;
    public final LinearLayout container;
    public final ProgressBar progressBar;

    public final TextView percentText, messageText;

    public final String message;
    /**
     * Written to the bar and shown with a percent sign; e.g. 42 becomes "42%".
     */
    public final int percent;

    public DialogProgressUpdater(ProgressReporter task, LinearLayout container,
                                 ProgressBar progressBar, int percent,
                                 TextView percentText, TextView messageText,
                                 String message) {
        this.task = task;
        this.container = container;
        this.progressBar = progressBar;
        this.percent = percent;
        this.percentText = percentText;
        this.messageText = messageText;
        this.message = message;
    }

    @Override
    public final void run() {
        View container = this.container;
        ProgressBar progressBar = this.progressBar;
        int percent = this.percent;
        TextView percentText = this.percentText;
        TextView messageText = this.messageText;
        String message = this.message;

        ProgressReporter task = this.task;

        MainActivity activity = task.activity;

        // The usable check comes first because searchingDialog is read from the activity.
        if (activity.isUsable()) {
            Dialog search = activity.searchingDialog;

            // Only update while the dialog is still on screen
            if (search != null && search.isShowing()) {
                try {
                    // The progress container starts hidden in the layout flow and is revealed on
                    // the first update that reaches it; later updates leave it visible.
                    if (container.getVisibility() == View.GONE) {
                        container.setVisibility(View.VISIBLE);
                    }

                    progressBar.setProgress(percent);
                    percentText.setText(percent + "%");
                    messageText.setText(message);

                } catch (Exception e) {
                    // A failing view update is logged and dropped, so one bad post does not crash
                    // the UI thread.
                    Log.e("MainActivity", "Error updating progress", e);
                }

            }

        }

    }

}
