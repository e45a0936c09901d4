/*
 * Runs MainActivity's deferred work, one branch per action index, with some tasks posted by
 * MainResultCallback after permission results. The branches fall into three groups: opening system
 * settings or the storage permission request, clearing permissionDialogShown with an error after a
 * refusal, and updating the install progress views around the system install dialog, as their log
 * lines name it. Tasks 8 through 12 all call requestStoragePermissions, and tasks 7 and 13 both
 * call checkSavedInstallResult. The two system-dialog branches set waitingForSystemDialog, which
 * MainClickListener's cancel branch checks before it allows a cancel.
 */
package app.install;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import zx.coders.mginstaller.Activities.InstalledActivity;
import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.R;

// Deferred tasks of MainActivity, chosen by the action index.
public final class MainTaskRunnable implements Runnable {
    /**
     * Chooses which deferred task run performs. These tasks are posted to uiHandler, sometimes
     * with a delay, so most branches recheck isUsable because the activity may have
     * finished in between.
     */
    public final int action;
    public final MainActivity activity;

    public MainTaskRunnable(MainActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                if (mainActivity.isUsable()) {
                    // Opens this app's own unknown-sources settings page, since the package: Uri
                    // names it.
                    Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                    intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                    mainActivity.settingsLauncher.launch(intent);
                    return;
                }
                return;
            case 1:
                // Tasks 1, 3 and 5 clear permissionDialogShown and show an error without checking
                // isUsable first.
                mainActivity.permissionDialogShown = false;
                mainActivity.showErrorMessage("بدون مجوز نصب نمی‌توانید نصب کنید");
                return;
            case 2:
                if (mainActivity.isUsable()) {
                    try {
                        // The per-app all-files access screen is tried first; if launching it
                        // throws, the general all-files access list is opened instead, with no
                        // package Uri.
                        Intent allFilesIntent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                        allFilesIntent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                        mainActivity.filePickerLauncher.launch(allFilesIntent);
                        return;
                    } catch (Exception e) {
                        mainActivity.filePickerLauncher.launch(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
                        return;
                    }
                }
                return;
            case 3:
                mainActivity.permissionDialogShown = false;
                mainActivity.showErrorMessage("بدون مجوز حافظه نمی‌توانید نصب کنید");
                return;
            case 4:
                if (mainActivity.isUsable()) {
                    // Asks for the single runtime permission WRITE_EXTERNAL_STORAGE.
                    mainActivity.storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                    return;
                }
                return;
            case 5:
                mainActivity.permissionDialogShown = false;
                mainActivity.showErrorMessage("بدون مجوز حافظه نمی‌توانید نصب کنید");
                return;
            case 6:
                if (mainActivity.isUsable()) {
                    Log.d("MainActivity", "Navigating to InstalledActivity after success");
                    // Navigation only happens if the activity is still usable when the task runs.
                    Intent installedIntent = new Intent(mainActivity, InstalledActivity.class);
                    // Together with finish(), these flags leave InstalledActivity on top without a
                    // stacked copy.
                    installedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mainActivity.startActivity(installedIntent);
                    mainActivity.finish();
                    return;
                }
                return;
            case 7:
                if (mainActivity.isUsable()) {
                    // Tasks 7 and 13 share this body.
                    mainActivity.checkSavedInstallResult();
                    return;
                }
                return;
            case 8:
                if (mainActivity.isUsable()) {
                    // Tasks 8 to 12 share this body, and MainResultCallback posts each of them
                    // after a permission result.
                    mainActivity.requestStoragePermissions();
                    return;
                }
                return;
            case 9:
                if (mainActivity.isUsable()) {
                    mainActivity.requestStoragePermissions();
                    return;
                }
                return;
            case 10:
                if (mainActivity.isUsable()) {
                    mainActivity.requestStoragePermissions();
                    return;
                }
                return;
            case 11:
                if (mainActivity.isUsable()) {
                    mainActivity.requestStoragePermissions();
                    return;
                }
                return;
            case 12:
                if (mainActivity.isUsable()) {
                    mainActivity.requestStoragePermissions();
                    return;
                }
                return;
            case 13:
                if (mainActivity.isUsable()) {
                    mainActivity.checkSavedInstallResult();
                    return;
                }
                return;
            case 14:
                if (mainActivity.isUsable()) {
                    // pendingUri is read when the task runs, not when it was posted, so a later
                    // selection wins.
                    mainActivity.showGameDetailsDialog(mainActivity.pendingUri);
                    return;
                }
                return;
            case 15:
                if (mainActivity.isUsable()) {
                    mainActivity.dismissPermissionDialog();
                    return;
                }
                return;
            case 16:
                // Requires progressView to exist; each view after that is null-checked on its own,
                // so a missing one skips only its own update.
                if (mainActivity.isUsable() && mainActivity.progressView != null) {
                    try {
                        View view = mainActivity.stepsContainer;
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        View doneView = mainActivity.doneContainer;
                        if (doneView != null) {
                            doneView.setVisibility(View.VISIBLE);
                        }
                        ImageView imageView = mainActivity.doneIcon;
                        if (imageView != null) {
                            // The done row gets an outline icon and an in-progress text, both
                            // tinted with the success colour.
                            imageView.setImageResource(R.drawable.ic_circle_outline);
                            mainActivity.doneIcon.setColorFilter(ContextCompat.getColor(mainActivity, R.color.success));
                        }
                        TextView textView = mainActivity.doneText;
                        if (textView != null) {
                            textView.setText("در حال انجام...");
                            mainActivity.doneText.setTextColor(ContextCompat.getColor(mainActivity, R.color.success));
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        // Any exception while updating these views is logged and dropped, so the
                        // task never throws into the handler.
                        Log.e("MainActivity", "Error in onObbStepAdded", e);
                        return;
                    }
                }
                return;
            case 17:
                if (mainActivity.isUsable()) {
                    Log.d("MainActivity", "📱 onSystemDialogOpened - install in progress");
                    // While this flag is set, MainClickListener case 3 refuses to cancel the
                    // install.
                    mainActivity.waitingForSystemDialog = true;
                    // Polling starts only if it is not already active, unlike the default branch,
                    // which calls startResultPolling every time.
                    if (!mainActivity.pollingActive) {
                        mainActivity.startResultPolling();
                    }
                    TextView detailView = mainActivity.progressDetail;
                    if (detailView != null) {
                        detailView.setText("فرایند نصب در حال انجام است...");
                    }
                    View cancelView = mainActivity.cancelButton;
                    if (cancelView != null) {
                        // The cancel button is disabled and dimmed to half opacity, matching the
                        // refusal in the click handler.
                        cancelView.setEnabled(false);
                        mainActivity.cancelButton.setAlpha(0.5f);
                        mainActivity.cancelButton.setText("در حال نصب...");
                    }
                    ProgressBar progressBar = mainActivity.progressBar;
                    if (progressBar != null) {
                        // The bar leaves indeterminate mode and is filled to 100, and the counter
                        // text is set to match.
                        progressBar.setIndeterminate(false);
                        mainActivity.progressBar.setProgress(100);
                    }
                    TextView counterView = mainActivity.progressCounter;
                    if (counterView != null) {
                        counterView.setText("100");
                        return;
                    }
                    return;
                }
                return;
            // Any index other than 0 to 17 lands here.
            default:
                if (mainActivity.isUsable()) {
                    Log.d("MainActivity", "📱 onBeforeSystemDialog - keeping dialog open");
                    mainActivity.waitingForSystemDialog = true;
                    mainActivity.startResultPolling();
                    TextView progressDetailView = mainActivity.progressDetail;
                    if (progressDetailView != null) {
                        progressDetailView.setText("فرایند نصب در حال انجام است...");
                    }
                    TextView statusView = mainActivity.statusText;
                    if (statusView != null) {
                        statusView.setText("در حال نصب");
                    }
                    ProgressBar statusProgressBar = mainActivity.progressBar;
                    if (statusProgressBar != null) {
                        statusProgressBar.setIndeterminate(false);
                        mainActivity.progressBar.setProgress(100);
                    }
                    TextView progressCounterView = mainActivity.progressCounter;
                    if (progressCounterView != null) {
                        progressCounterView.setText("100");
                    }
                    if (mainActivity.progressBar != null) {
                        // cancelStepAnimation runs before stepAnimator is replaced, so the old
                        // animator is dealt with while its reference is still held.
                        mainActivity.cancelStepAnimation();
                        // Alpha goes 1 to 0.5 and back over 1200 ms; a repeat count of -1 is
                        // ValueAnimator.INFINITE, so the pulse runs until it is cancelled.
                        mainActivity.stepAnimator = ObjectAnimator.ofFloat(mainActivity.progressBar, "alpha", 1.0f, 0.5f, 1.0f);
                        mainActivity.stepAnimator.setDuration(1200L);
                        mainActivity.stepAnimator.setRepeatCount(-1);
                        mainActivity.stepAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                        mainActivity.stepAnimator.start();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
