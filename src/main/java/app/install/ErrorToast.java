/*
 * Shows the message after MainActivity.stripBulletPrefix, and logs instead of throwing if the
 * toast cannot be made or shown, so an exception there does not escape run.
 */
package app.install;

import android.util.Log;
import android.widget.Toast;

import zx.coders.mginstaller.Activities.MainActivity;

/**
 * Shows an error message as a long toast on the UI thread (MainActivity.showErrorMessage).
 */
public final class ErrorToast implements Runnable {
    public final MainActivity activity;
    public final String error;

    public ErrorToast(MainActivity activity, String error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        try {
            Toast.makeText(this.activity, MainActivity.stripBulletPrefix(this.error), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("MainActivity", "Error showing error toast", e);
        }
    }
}
