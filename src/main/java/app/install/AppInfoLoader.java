/*
 * Gathers details for one selected package file and hands them to the UI. run picks the type from
 * the file name's extension. It reads XAPK and APKS bundles through XapkExtractor and plain APKs
 * through MainActivity.getGameFileInfo, then posts a BindItemRunnable that fills the captured
 * views. Any exception is logged and turned into a posted FailureRunnable instead, so run itself
 * never touches the views.
 */
package app.install;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.apk.ViewAnimationSet;
import app.xapk.XapkExtractor;

import zx.coders.mginstaller.Activities.MainActivity;

public final class AppInfoLoader implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final XapkExtractor helper;
    public final ImageView iconView;
    public final TextView nameView, sizeView, typeView, versionView, dateView, descriptionView, statusView;
    public final LinearLayout buttonsLayout;

    public AppInfoLoader(MainActivity activity, Uri uri, XapkExtractor helper, ImageView iconView, TextView nameView, TextView sizeView, TextView typeView, TextView versionView, TextView dateView, LinearLayout buttonsLayout, TextView descriptionView, TextView statusView) {
        this.activity = activity;
        this.uri = uri;
        this.helper = helper;
        this.iconView = iconView;
        this.nameView = nameView;
        this.sizeView = sizeView;
        this.typeView = typeView;
        this.versionView = versionView;
        this.dateView = dateView;
        this.buttonsLayout = buttonsLayout;
        this.descriptionView = descriptionView;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        Uri apkUri = this.uri;
        XapkExtractor xapkHelper = this.helper;
        ImageView iconView = this.iconView;
        TextView nameView = this.nameView;
        TextView sizeView = this.sizeView;
        TextView typeView = this.typeView;
        TextView versionView = this.versionView;
        TextView dateView = this.dateView;
        LinearLayout buttonsLayout = this.buttonsLayout;
        TextView descriptionView = this.descriptionView;
        TextView statusView = this.statusView;
        MainActivity activity = this.activity;
        // getClass() throws NullPointerException on a null activity; this happens before the try,
        // so that failure is not turned into a FailureRunnable.
        activity.getClass();
        try {
            String fileName = activity.getFileName(apkUri);
            // Matching is done on the lowercased name, so "Game.XAPK" becomes XAPK; a null name or
            // any other extension, such as ".zip", stays APK.
            String detectedType = "APK";
            if (fileName != null) {
                String lowerName = fileName.toLowerCase();
                if (lowerName.endsWith(".xapk")) {
                    detectedType = "XAPK";
                } else if (lowerName.endsWith(".apks")) {
                    detectedType = "APKS";
                }
            }
            ApkItem apkData = new ApkItem();
            apkData.type = detectedType;
            apkData.size = "نامشخص";

            if (detectedType.equals("XAPK") || detectedType.equals("APKS")) {
                // Fields of the returned ViewAnimationSet carry the bundle's name, package,
                // version, installed flag, icon and byte count, and formatFileSize turns the byte
                // count into text.
                ViewAnimationSet info = xapkHelper.extractXapkInfo(apkUri);
                apkData.name = (String) info.animators;
                apkData.packageName = (String) info.interpolator;
                apkData.version = (String) info.animatorListener;
                apkData.installed = info.started;
                apkData.icon = (Drawable) info.listenerHolder;
                apkData.size = MainActivity.formatFileSize(info.duration);
                // The extracted temporary file is deleted only after every field has been copied
                // out.
                xapkHelper.deleteTempFile();
            } else {
                // This replaces the object built above, so the type and size set on it are dropped
                // for plain APKs.
                apkData = activity.getGameFileInfo(apkUri);
            }
            activity.postToUiThread(new BindItemRunnable(activity, apkData, iconView, nameView, sizeView, dateView, typeView, versionView, buttonsLayout, descriptionView, statusView));
        } catch (Exception e) {
            Log.e("MainActivity", "Error getting game info", e);
            // Only nameView is passed to the failure path; the other views are left as they were.
            activity.postToUiThread(new FailureRunnable(activity, nameView, e, 1));
        }
    }
}
