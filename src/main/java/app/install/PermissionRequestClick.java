/*
 * Click handler for a permission request button. It disables all three request buttons and swaps
 * the card icon for a spinner with a waiting message, so the user sees the request is in progress
 * and cannot start a second one. The actual request is made by the MainUiRunnable it posts, not
 * here. The whole click is skipped once the activity is not usable.
 */
package app.install;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.R;

/**
 * Switches the card into a waiting state, then hands off to MainUiRunnable after a short delay.
 */
public final class PermissionRequestClick implements View.OnClickListener {
    public final MainActivity activity;
    public final ImageView icon;
    public final ProgressBar progressBar;
    public final TextView messageText;
    public final Button storageButton,installButton,filesButton;
    /**
     * Not run here; it is only handed to MainUiRunnable.
     */
    public final Runnable retryAction;

    public PermissionRequestClick(MainActivity activity, ImageView icon,
                                  ProgressBar progressBar, TextView messageText,
                                  Button storageButton, Button installButton,
                                  Button filesButton, Runnable retryAction) {
        this.activity = activity;
        this.icon = icon;
        this.progressBar = progressBar;
        this.messageText = messageText;
        this.storageButton = storageButton;
        this.installButton = installButton;
        this.filesButton = filesButton;
        this.retryAction = retryAction;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        if (activity.isUsable()) {
            // The icon and the progress bar share the same spot: the icon is hidden so the spinner
            // replaces it.
            this.icon.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
            this.messageText.setVisibility(View.VISIBLE);
            this.messageText.setText("⏳ در حال دریافت مجوز...");
            this.messageText.setTextColor(ContextCompat.getColor(activity, R.color.blue));
            // All three buttons are locked, not only the one clicked, so no other request starts
            // during the 500 ms wait; LicenseStatusClick turns them back on when permissions are
            // still missing.
            this.storageButton.setEnabled(false);
            this.installButton.setEnabled(false);
            this.filesButton.setEnabled(false);
            // retryAction is passed through to MainUiRunnable, which runs after 500 ms.
            activity.uiHandler.postDelayed(new MainUiRunnable(activity, retryAction, 1), 500L);
        }
    }
}
