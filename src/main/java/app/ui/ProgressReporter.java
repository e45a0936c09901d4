/*
 * Bridges the scan thread and the UI. The scanner calls onProgress on its own thread. This class
 * wraps every report, together with the dialog's container, bar, percent text and message text, in
 * a DialogProgressUpdater and hands it to MainActivity.postToUiThread. The view references are
 * fixed at construction, so one reporter serves exactly one dialog.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.install.DialogProgressUpdater;
import progress.ProgressCallback;
import zx.coders.mginstaller.Activities.MainActivity;

/**
 * Carries scan progress from the worker thread to the searching dialog. Each report is posted to
 * the UI thread as a DialogProgressUpdater holding the dialog's progress views.
 */
public final class ProgressReporter implements ProgressCallback {
    public final MainActivity activity;
    public final LinearLayout container;
    public final ProgressBar progressBar;

    public final TextView percentText, messageText;

    public ProgressReporter(MainActivity activity, LinearLayout container, ProgressBar progressBar,
                            TextView percentText, TextView messageText) {
        this.activity = activity;
        this.container = container;
        this.progressBar = progressBar;
        this.percentText = percentText;
        this.messageText = messageText;
    }

    @Override // progress.ProgressCallback
    public final void onProgress(String message, int percent) {
        // A new updater is built for every call and captures that call's percent and message.
        // Several reports queued before the UI thread runs therefore each keep their own values
        // instead of sharing one mutable record.
        activity.postToUiThread(new DialogProgressUpdater(this, container, progressBar, percent,
                percentText, messageText, message));
    }
}
