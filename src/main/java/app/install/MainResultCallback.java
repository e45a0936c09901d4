/*
 * Routes results back into MainActivity by the action index fixed at construction. Case 0 takes a
 * Boolean grant, case 1 rechecks all-files storage access, case 2 rechecks install permission, and
 * any other index treats the result as a picked document Uri. The permission branches clear
 * permissionDialogShown, show a message and may post a MainTaskRunnable to uiHandler, 300 ms after
 * a grant and 500 ms after a denial. Each task they post calls requestStoragePermissions when it
 * fires. Picked files, whether from a launcher result or from onFileSelected, are stored in
 * pendingUri and handed to startInstall.
 */
package app.install;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.FileProvider;

import java.io.File;

import app.apk.FileItem;
import zx.coders.mginstaller.Activities.MainActivity;

public final class MainResultCallback implements ActivityResultCallback {
    /**
     * Indexes 0, 1 and 2 handle permission results, and any other value reads the result as a Uri.
     */
    public final int action;
    public final MainActivity activity;

    public MainResultCallback(MainActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        int i = this.action;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                Boolean bool = (Boolean) obj;
                // The flag is cleared whatever the answer, so a later request is free to show its
                // dialog again.
                mainActivity.permissionDialogShown = false;
                if (bool.booleanValue()) {
                    mainActivity.showMessage("مجوز ذخیره سازی تایید شد");
                    mainActivity.refreshPermissionStatus();
                    // MainTaskRunnable 11 calls requestStoragePermissions 300 ms later, if the
                    // activity is still usable then.
                    mainActivity.uiHandler.postDelayed(new MainTaskRunnable(mainActivity, 11), 300L);
                    return;
                }
                mainActivity.showMessage("مجوز ذخیره سازی رد شد");
                // A denial also leads back to requestStoragePermissions, through task 12 after 500
                // ms.
                mainActivity.uiHandler.postDelayed(new MainTaskRunnable(mainActivity, 12), 500L);
                return;
            case 1:
                mainActivity.permissionDialogShown = false;
                // Environment.isExternalStorageManager exists only from API 30, so on older
                // versions the branch stops after clearing the flag.
                if (Build.VERSION.SDK_INT < 30) {
                    return;
                }
                if (Environment.isExternalStorageManager()) {
                    mainActivity.showMessage("مدیریت حافظه خارجی تایید شد");
                    mainActivity.refreshPermissionStatus();
                    mainActivity.permissionsGranted = true;
                    mainActivity.permissionDialogShown = false;
                    return;
                }
                mainActivity.showMessage("مدیریت حافظه خارجی رد شد");
                // Only a denial posts a follow-up task, number 10 after 500 ms; a grant posts
                // nothing.
                MainTaskRunnable mainTaskRunnable = new MainTaskRunnable(mainActivity, 10);
                mainActivity.uiHandler.postDelayed(mainTaskRunnable, 500L);
                return;
            case 2:
                mainActivity.permissionDialogShown = false;
                // canInstallPackages is read after refreshPermissionStatus, so it reflects any
                // update that call makes.
                mainActivity.refreshPermissionStatus();
                if (mainActivity.canInstallPackages) {
                    mainActivity.showMessage("مجوز نصب از منابع ناشناخته تایید شد");
                    mainActivity.uiHandler.postDelayed(new MainTaskRunnable(mainActivity, 8), 300L);
                    return;
                }
                mainActivity.showMessage("مجوز نصب از منابع ناشناخته رد شد");
                mainActivity.uiHandler.postDelayed(new MainTaskRunnable(mainActivity, 9), 500L);
                return;
            default:
                Uri uri = (Uri) obj;
                if (mainActivity.isUsable()) {
                    // A null Uri means nothing was picked: only a message is shown, and pendingUri
                    // keeps its earlier value.
                    if (uri != null) {
                        mainActivity.pendingUri = uri;
                        mainActivity.showMessage("فایل انتخاب شد");
                        mainActivity.startInstall();
                        return;
                    }
                    mainActivity.showMessage("فایلی انتخاب نشد");
                    return;
                }
                return;
        }
    }

    /**
     * Closes the found-games dialog, turns the chosen file's path into a Uri and starts the
     * install with it.
     */
    public final void onFileSelected(FileItem fileItem) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isUsable()) {
            mainActivity.postDialogAction(mainActivity.foundGamesDialog);
            mainActivity.foundGamesDialog = null;
            File file = new File(fileItem.path);
            Uri uriFromFile;
            try {
                // A content Uri under this app's FileProvider authority is tried first;
                // getUriForFile throws when the path lies outside the provider's configured roots,
                // and a plain file Uri is used instead.
                uriFromFile = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", file);
            } catch (Exception unused) {
                uriFromFile = Uri.fromFile(file);
            }
            mainActivity.pendingUri = uriFromFile;
            mainActivity.showMessage("انتخاب: " + fileItem.name);
            mainActivity.startInstall();
        }
    }
}
