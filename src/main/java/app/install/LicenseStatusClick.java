/*
 * Re-checks the app's permissions when clicked and shows the outcome on the permission card. The
 * activity first refreshes its permission flags. The card's labels and icons are then redrawn from
 * those flags. If everything is granted, the request buttons are locked, a check mark appears and
 * the next step is posted with a delay. Otherwise the message lists each missing permission and
 * the buttons are re-enabled for another try.
 */
package app.install;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.R;

public final class LicenseStatusClick implements View.OnClickListener {
    public final MainActivity activity;

    /**
     * messageText carries either the success line or the list of missing permissions; the other
     * three labels are handed to updatePermissionViews.
     */
    public final TextView messageText, nameLabel,versionLabel,sizeLabel;
    /**
     * checkIcon is only changed on success; the other three icons are redrawn by
     * updatePermissionViews.
     */
    public final ImageView storageIcon,installIcon,filesIcon,checkIcon;

    public final Button storageButton,installButton,filesButton;

    public LicenseStatusClick(MainActivity activity, TextView nameLabel,
                              TextView versionLabel, TextView sizeLabel,
                              ImageView storageIcon, ImageView installIcon,
                              ImageView filesIcon, TextView messageText,
                              Button storageButton, Button installButton,
                              Button filesButton, ImageView checkIcon) {
        this.activity = activity;
        this.nameLabel = nameLabel;
        this.versionLabel = versionLabel;
        this.sizeLabel = sizeLabel;
        this.storageIcon = storageIcon;
        this.installIcon = installIcon;
        this.filesIcon = filesIcon;
        this.messageText = messageText;
        this.storageButton = storageButton;
        this.installButton = installButton;
        this.filesButton = filesButton;
        this.checkIcon = checkIcon;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        if (activity.isUsable()) {
            // Must run before the views are updated and before the flags below are read, or the
            // card would show the previous check's results.
            activity.refreshPermissionStatus();
            activity.updatePermissionViews(this.nameLabel, this.versionLabel,
                    this.sizeLabel, this.storageIcon,
                    this.installIcon, this.filesIcon);

            // permissionsGranted decides the branch; the three separate flags are only used to
            // build the missing list.
            if (activity.permissionsGranted) {
                this.messageText.setVisibility(View.VISIBLE);
                this.messageText.setText("✅ همه مجوزها تایید شده است!");
                this.messageText.setTextColor(ContextCompat.getColor(activity, R.color.success));
                // Disabling the three request buttons stops a second request while the delayed
                // step is pending.
                this.storageButton.setEnabled(false);
                this.installButton.setEnabled(false);
                this.filesButton.setEnabled(false);
                this.checkIcon.setImageResource(R.drawable.ic_check_circle);
                this.checkIcon.setColorFilter(ContextCompat.getColor(activity, R.color.success));
                // The 1500 ms delay leaves the confirmation message on screen before MainTaskRunnable
                // runs.
                activity.uiHandler.postDelayed(new MainTaskRunnable(activity, 0xf), 1500L);
            } else {
                // One bullet line per missing flag, in the order storage, install, file
                // management; e.g. only install and file access missing gives two lines.
                StringBuilder sb = new StringBuilder();
                // If permissionsGranted is false but all three flags are true, the builder stays
                // empty and only the header line is shown.
                if (!activity.hasStoragePermission) {
                    sb.append("• مجوز ذخیره\u200cسازی\n");
                }
                if (!activity.canInstallPackages) {
                    sb.append("• مجوز نصب از منابع ناشناخته\n");
                }
                if (!activity.hasAllFilesAccess) {
                    sb.append("• مجوز مدیریت فایل\u200cها\n");
                }
                this.messageText.setVisibility(View.VISIBLE);
                this.messageText.setText("❌ مجوزهای زیر داده نشده:\n" + sb.toString());
                this.messageText.setTextColor(ContextCompat.getColor(activity, R.color.error_color));
                // Buttons are re-enabled here because PermissionRequestClick disables them while a
                // request is pending.
                this.storageButton.setEnabled(true);
                this.installButton.setEnabled(true);
                this.filesButton.setEnabled(true);
            }
        }
    }
}
