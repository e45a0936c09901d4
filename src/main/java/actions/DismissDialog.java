/*
 * Runs on the UI thread to close one dialog, ignoring a dialog that is already closed and logging
 * any failure instead of throwing it.
 */
package actions;

import android.util.Log;

import app.appcompat.AppDialog;

/**
 * Posted by MainActivity.postDialogAction: dismisses the dialog it holds on the UI thread.
 */
public final class DismissDialog implements Runnable {
    public final int action;
    public final AppDialog dialog;

    public DismissDialog(int action, AppDialog dialog) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        try {
            // Checking isShowing first makes a second post, or one after the dialog closed by
            // itself, do nothing.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error dismissing dialog", e);
        }
    }
}
