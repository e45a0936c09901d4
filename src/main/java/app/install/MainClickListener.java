/*
 * Handles clicks for MainActivity, with one branch of onClick per action index fixed at
 * construction, so one class can serve many controls. The branches read and change the activity's
 * shared install state: installer, pendingUri, installing and the dialog fields. A branch that
 * closes a dialog hands it to postDialogAction and then clears its field before doing anything
 * else. Installs run InstallTask on a new thread with code 6 and a Uri, and the storage scan runs
 * it with code 5, a FileIconScanner and a ProgressReporter. Cancelling flags the installer and its
 * helpers, abandons the session and deletes the work directory before resetting the UI.
 */
package app.install;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import app.apk.ApkInstaller;
import app.apk.ArchiveExtractor;
import app.apk.FileIconScanner;
import app.apk.ObbManager;
import app.appcompat.DialogParams;
import app.ui.DialogBuilder;
import app.ui.ProgressReporter;
import app.worker.InstallTask;
import zx.coders.mginstaller.Activities.InstalledActivity;
import zx.coders.mginstaller.Activities.MainActivity;
import zx.coders.mginstaller.R;

// Click handlers of MainActivity, chosen by the action index.
public final class MainClickListener implements View.OnClickListener {
    /**
     * Selects the onClick branch. Indexes 0 through 12 each have their own branch, and any other
     * value opens the last web page.
     */
    public final int action;
    /**
     * All state the branches change lives on this activity, not on the listener.
     */
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int i) {
        // The index is not range-checked here; an unknown value only shows its effect when
        // clicked, by reaching the default branch.
        this.action = i;
        this.activity = activity;
    }

    /**
     * Branches that touch dialogs or the installer first check isUsable, so a click
     * arriving while the activity is finishing does nothing. Cases 8 and 10 onward start
     * activities without that check.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                if (mainActivity.isUsable()) {
                    // Clearing the field after handing the dialog off leaves later code with no
                    // open details dialog to act on.
                    mainActivity.postDialogAction(mainActivity.gameDetailsDialog);
                    mainActivity.gameDetailsDialog = null;
                    // The installer field is read again a few lines below, so forceInstall is
                    // cleared on the same object that then starts the install.
                    ApkInstaller apkInstaller = mainActivity.installer;
                    // Case 6 is the same start path with forceInstall set true. Keep the two
                    // sequences in step.
                    apkInstaller.forceInstall = false;
                    // installing is set before Thread.start, so it is already true by the time
                    // anything from the worker thread can reach the activity.
                    mainActivity.installing = true;
                    mainActivity.showInstallProgressDialog();
                    ApkInstaller startingInstaller = mainActivity.installer;
                    Uri uri = mainActivity.pendingUri;
                    // cancelled is cleared just before starting because the same installer object
                    // is reused for every install and case 3 sets this flag to true on it.
                    startingInstaller.cancelled = false;
                    // The Uri is copied into a local first, so the worker gets the value current
                    // at click time even if pendingUri changes afterwards.
                    new Thread(new InstallTask(startingInstaller, 6, uri)).start();
                    return;
                }
                return;
            case 1:
                // The file picker opens only when ensurePermissionsChecked leaves permissionsGranted true.
                // Otherwise only a message is shown.
                if (mainActivity.isUsable()) {
                    mainActivity.ensurePermissionsChecked();
                    if (!mainActivity.permissionsGranted) {
                        mainActivity.showMessage("لطفاً ابتدا مجوزها را تایید کنید");
                        return;
                    } else {
                        mainActivity.installPermissionLauncher.launch(new String[]{"*/*"});
                        return;
                    }
                }
                return;
            case 2:
                // Same permission gate as case 1, followed by a second isUsable check before any
                // dialog work starts.
                if (mainActivity.isUsable()) {
                    mainActivity.ensurePermissionsChecked();
                    if (!mainActivity.permissionsGranted) {
                        mainActivity.showMessage("لطفاً ابتدا مجوزها را تایید کنید");
                        return;
                    } else if (mainActivity.isUsable()) {
                        Dialog dialog = mainActivity.searchingDialog;
                        // Only one search runs at a time: if a searching dialog exists and is
                        // still showing, the click does nothing.
                        if (dialog == null || !dialog.isShowing()) {
                            DialogBuilder builder = new DialogBuilder(mainActivity, R.style.SearchDialogTheme);
                            View inflate = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_searching, null);
                            DialogParams params = builder.params;
                            params.view = inflate;
                            // Because the dialog is not cancelable, back or an outside touch
                            // cannot dismiss it while the scan runs.
                            params.cancelable = false;
                            mainActivity.searchingDialog = builder.create();
                            // The views are found on the inflated layout, which exists before
                            // create, and are passed to ProgressReporter below.
                            TextView textView = (TextView) inflate.findViewById(R.id.searchMessageText);
                            ProgressBar progressBar = (ProgressBar) inflate.findViewById(R.id.progressBar);
                            TextView detailTextView = (TextView) inflate.findViewById(R.id.searchPercentText);
                            LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.progressContainer);
                            mainActivity.showDialogDeferred(mainActivity.searchingDialog);
                            // getWindow can return null, in which case the dialog keeps its
                            // default size and position.
                            Window window = mainActivity.searchingDialog.getWindow();
                            if (window != null) {
                                // Full width and content height, pinned to the bottom.
                                // FLAG_DIM_BEHIND is what dimAmount 0.9 needs to take effect.
                                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                window.setGravity(Gravity.BOTTOM);
                                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                WindowManager.LayoutParams attributes = window.getAttributes();
                                attributes.dimAmount = 0.9f;
                                window.setAttributes(attributes);
                            }
                            // Each search gets a new scanner with an empty file list and
                            // visited-path set, and its icon cache is the temp_icons folder under
                            // the app cache directory.
                            FileIconScanner fileIconScanner = new FileIconScanner();
                            fileIconScanner.scannedFiles = new ArrayList<>();
                            fileIconScanner.visitedPaths = new HashSet<>();
                            fileIconScanner.cancelled = false;
                            fileIconScanner.context = mainActivity;
                            fileIconScanner.packageManager = mainActivity.getPackageManager();
                            File file = new File(mainActivity.getCacheDir(), "temp_icons");
                            fileIconScanner.cacheDir = file;
                            // The folder is created only when it is missing; an existing one is
                            // reused with whatever it already holds.
                            if (!file.exists()) {
                                fileIconScanner.cacheDir.mkdirs();
                            }
                            // Storing the scanner on the activity is the only way code outside
                            // this method can reach the running scan.
                            mainActivity.fileScanner = fileIconScanner;
                            // The reporter is bound to this dialog's views, so scan progress is
                            // shown in the dialog just opened.
                            ProgressReporter progressReporter = new ProgressReporter(mainActivity, linearLayout, progressBar, detailTextView, textView);
                            // For a freshly built scanner these resets leave the collections empty
                            // and the flag false, exactly as they already were.
                            fileIconScanner.scannedFiles.clear();
                            fileIconScanner.visitedPaths.clear();
                            fileIconScanner.cancelled = false;
                            // Code 5 with the scanner and reporter runs the scan on its own
                            // thread, so the click handler returns at once.
                            new Thread(new InstallTask(fileIconScanner, 5, progressReporter)).start();
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 3:
                if (mainActivity.isUsable()) {
                    // The cancel is refused with a message while waitingForSystemDialog is set;
                    // MainTaskRunnable sets that flag in case 17 and in its default branch.
                    if (mainActivity.waitingForSystemDialog) {
                        mainActivity.showMessage("نصب در حال انجام است. لطفاً منتظر بمانید...");
                        return;
                    }
                    // Result polling is stopped before teardown, so polling started from
                    // MainTaskRunnable does not keep running after the cancel.
                    mainActivity.stopResultPolling();
                    ApkInstaller runningInstaller = mainActivity.installer;
                    if (runningInstaller != null) {
                        // The flag is set on the installer and then on each helper that exists, so
                        // whichever stage is currently running can see the cancel.
                        runningInstaller.cancelled = true;
                        ArchiveExtractor archiveExtractor = runningInstaller.archiveExtractor;
                        if (archiveExtractor != null) {
                            archiveExtractor.cancelled = true;
                        }
                        ObbManager obbManager = runningInstaller.obbManager;
                        if (obbManager != null) {
                            obbManager.cancelled = true;
                        }
                        runningInstaller.abandonSession();
                        File workDir = runningInstaller.workDir;
                        // The work directory is deleted only when one was set and it still exists
                        // on disk.
                        if (workDir != null && workDir.exists()) {
                            ApkInstaller.deleteRecursively(runningInstaller.workDir);
                        }
                    }
                    // The UI reset and the cleared installing flag follow the teardown above.
                    mainActivity.resetInstallUi();
                    mainActivity.installing = false;
                    ApkInstaller resetInstaller = mainActivity.installer;
                    resetInstaller.forceInstall = false;
                    // forceInstall is cleared before reset, so the next install starts unforced
                    // unless case 6 sets it again.
                    resetInstaller.reset();
                    mainActivity.showMessage("نصب لغو شد");
                    return;
                }
                return;
            case 4:
                if (mainActivity.isUsable()) {
                    // Closes the error dialog and returns the installer to idle without starting
                    // anything; case 7 has the same body.
                    mainActivity.postDialogAction(mainActivity.installErrorDialog);
                    mainActivity.installErrorDialog = null;
                    mainActivity.installing = false;
                    ApkInstaller errorInstaller = mainActivity.installer;
                    if (errorInstaller != null) {
                        errorInstaller.forceInstall = false;
                        errorInstaller.reset();
                        return;
                    }
                    return;
                }
                return;
            case 5:
                if (mainActivity.isUsable()) {
                    mainActivity.postDialogAction(mainActivity.installErrorDialog);
                    mainActivity.installErrorDialog = null;
                    // Retry from the error dialog: with a remembered Uri it restarts through
                    // startInstall with forceInstall off, and without one it only closes the
                    // dialog.
                    if (mainActivity.pendingUri != null) {
                        mainActivity.installer.forceInstall = false;
                        mainActivity.startInstall();
                        return;
                    }
                    return;
                }
                return;
            // Forced install: identical to case 0 except forceInstall is true and a notice is shown.
            case 6:
                if (mainActivity.isUsable()) {
                    mainActivity.postDialogAction(mainActivity.installErrorDialog);
                    mainActivity.installErrorDialog = null;
                    // With no pendingUri nothing starts, but the error dialog has already been
                    // closed.
                    if (mainActivity.pendingUri != null) {
                        mainActivity.installer.forceInstall = true;
                        mainActivity.installing = true;
                        mainActivity.showInstallProgressDialog();
                        ApkInstaller forcedInstaller = mainActivity.installer;
                        Uri forcedUri = mainActivity.pendingUri;
                        forcedInstaller.cancelled = false;
                        new Thread(new InstallTask(forcedInstaller, 6, forcedUri)).start();
                        mainActivity.showMessage("⚡ نصب اجباری شروع شد...");
                        return;
                    }
                    return;
                }
                return;
            case 7:
                if (mainActivity.isUsable()) {
                    mainActivity.postDialogAction(mainActivity.installErrorDialog);
                    mainActivity.installErrorDialog = null;
                    mainActivity.installing = false;
                    ApkInstaller closedInstaller = mainActivity.installer;
                    if (closedInstaller != null) {
                        closedInstaller.forceInstall = false;
                        closedInstaller.reset();
                        return;
                    }
                    return;
                }
                return;
            case 8:
                // Calling finish after startActivity removes MainActivity from the back stack, so
                // back from InstalledActivity does not return to it.
                mainActivity.startActivity(new Intent(mainActivity, InstalledActivity.class));
                mainActivity.finish();
                return;
            case 9:
                if (mainActivity.isUsable()) {
                    // Only closes the found-games dialog and clears its field; no install state
                    // changes.
                    mainActivity.postDialogAction(mainActivity.foundGamesDialog);
                    mainActivity.foundGamesDialog = null;
                    return;
                }
                return;
            case 10:
                // Cases 10 to 12 and the default each open a fixed web page through an ACTION_VIEW
                // intent and leave the activity running.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://apphub.example/"));
                mainActivity.startActivity(intent);
                return;
            case 11:
                Intent vipIntent = new Intent("android.intent.action.VIEW");
                vipIntent.setData(Uri.parse("https://apphub.example/category/vip/"));
                mainActivity.startActivity(vipIntent);
                return;
            case 12:
                Intent emulatorIntent = new Intent("android.intent.action.VIEW");
                emulatorIntent.setData(Uri.parse("https://apphub.example/category/games/emulator/"));
                mainActivity.startActivity(emulatorIntent);
                return;
            // Every index above 12, and any negative one, lands here.
            default:
                Intent farsiIntent = new Intent("android.intent.action.VIEW");
                farsiIntent.setData(Uri.parse("https://apphub.example/category/games/farsi-saz/"));
                mainActivity.startActivity(farsiIntent);
                return;
        }
    }
}
