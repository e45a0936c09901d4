/*
 * Starts an installed app when its list row is clicked. The package name comes from the bound
 * entry and the context from the adapter's host. The package manager's launch intent is then
 * started, and a short toast is shown when there is no intent or starting it throws.
 */
package app.apk;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.install.InstalledAppsAdapter;
import app.xapk.XapkExtractor;

public final class AppLaunchClickListener implements View.OnClickListener {
    public final InstalledAppsAdapter holder;
    public final AppEntry info;

    public AppLaunchClickListener(InstalledAppsAdapter appViewHolder, AppEntry appInfo) {
        this.holder = appViewHolder;
        this.info = appInfo;
    }

    @Override
    public final void onClick(View view) {
        // Both casts run before the try block, so a failure here is not turned into the error
        // toast.
        XapkExtractor xapkExtractor = (XapkExtractor) this.holder.host;
        String packageName = this.info.packageName;
        Context context = (Context) xapkExtractor.primary;
        try {
            Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage returns null when the package has no launcher activity or
            // is not installed.
            if (launchIntentForPackage != null) {
                context.startActivity(launchIntentForPackage);
            } else {
                Toast.makeText(context, "برنامه یافت نشد", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception unused) {
            Toast.makeText(context, "خطا در اجرا", Toast.LENGTH_SHORT).show();
        }
    }
}
