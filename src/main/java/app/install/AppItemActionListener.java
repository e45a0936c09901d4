/*
 * Handles the three per-row buttons of the installed-apps list, choosing the job from the action
 * code fixed at construction. Code 0 starts the package's launcher activity, code 1 opens its
 * system app-details settings page, and any other code asks the system to uninstall it. The
 * uninstall path shares InstalledActivity.uninstalling with the host, so a second request is
 * refused while that flag is set, and failures end in a toast rather than an exception.
 */
package app.install;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import zx.coders.mginstaller.Activities.InstalledActivity;

public final class AppItemActionListener implements View.OnClickListener {
    public final int action;
    public final InstalledAppsAdapter adapter;
    public final AppEntry entry;

    public AppItemActionListener(InstalledAppsAdapter installedAppsAdapter, AppEntry appEntry, int action) {
        this.action = action;
        this.adapter = installedAppsAdapter;
        this.entry = appEntry;
    }

    @Override
    public final void onClick(View view) {
        String message;
        AppEntry appEntry = this.entry;
        int type = this.action;
        InstalledAppsAdapter installedAppsAdapter = this.adapter;
        installedAppsAdapter.getClass();
        switch (type) {
            case 0: {
                String packageName = appEntry.packageName;
                // The adapter's host is cast to InstalledActivity, so this listener only works
                // with adapters built in mode 0 with that activity as host.
                InstalledActivity installedActivity = (InstalledActivity) installedAppsAdapter.host;
                installedActivity.getClass();
                try {
                    // getLaunchIntentForPackage returns null when the package has no launchable
                    // activity or is not installed, which leads to the not-found toast instead of
                    // a crash.
                    android.content.Intent launchIntentForPackage = installedActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntentForPackage != null) {
                        installedActivity.startActivity(launchIntentForPackage);
                    } else {
                        Toast.makeText(installedActivity, "برنامه یافت نشد", Toast.LENGTH_SHORT).show();
                    }
                    return;
                } catch (Exception e) {
                    Toast.makeText(installedActivity, "خطا در اجرا", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            case 1: {
                String packageName = appEntry.packageName;
                InstalledActivity installedActivity = (InstalledActivity) installedAppsAdapter.host;
                installedActivity.getClass();
                try {
                    android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(android.net.Uri.parse("package:" + packageName));
                    installedActivity.startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(installedActivity, "خطا در باز کردن تنظیمات", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            default: {
                // The cached isSystem flag is checked first, before the shared uninstalling flag
                // or the package manager is consulted.
                if (appEntry.isSystem) {
                    Toast.makeText((InstalledActivity) installedAppsAdapter.host, "این برنامه سیستمی است", Toast.LENGTH_SHORT).show();
                    return;
                }
                String packageName = appEntry.packageName;
                InstalledActivity installedActivity = (InstalledActivity) installedAppsAdapter.host;
                // A set flag means an earlier uninstall request is still marked as running, so a
                // second dialog is refused with a toast.
                if (installedActivity.uninstalling) {
                    message = "لطفاً ابتدا حذف فعلی را کامل کنید";
                } else {
                    try {
                        // The package manager's current flags are tested as well; a nonzero result
                        // of the AND means FLAG_SYSTEM is set, so the uninstall dialog is not
                        // opened.
                        if ((installedActivity.getPackageManager().getApplicationInfo(packageName, 0).flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
                            Toast.makeText(installedActivity, "این برنامه سیستمی است و قابل حذف نیست", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            // The flag is raised before the request starts, so a quick second
                            // click is refused; in this listener it is cleared only in the catch
                            // blocks below.
                            installedActivity.uninstalling = true;
                            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_UNINSTALL_PACKAGE);
                            intent.setData(android.net.Uri.parse("package:" + packageName));
                            // EXTRA_RETURN_RESULT asks the uninstaller to report its outcome back
                            // through onActivityResult under request code 1001.
                            intent.putExtra(android.content.Intent.EXTRA_RETURN_RESULT, true);
                            installedActivity.startActivityForResult(intent, 1001);
                            return;
                        }
                    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                        // NameNotFoundException means the package is not installed; the message
                        // falls through to the shared toast at the end.
                        installedActivity.uninstalling = false;
                        message = "برنامه یافت نشد";
                    } catch (Exception e) {
                        installedActivity.uninstalling = false;
                        Log.e("InstalledActivity", "Error uninstalling app", e);
                        Toast.makeText(installedActivity, "خطا در باز کردن پنجره حذف", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(installedActivity, message, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
