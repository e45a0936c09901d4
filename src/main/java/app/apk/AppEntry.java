/*
 * Plain value holder for an app's name, package name, version name, path, size, icon and checksum;
 * it has no behavior.
 */
package app.apk;

import android.graphics.drawable.Drawable;

public final class AppEntry {
    public String checksum;

    public Drawable icon;

    public String name;

    public String packageName;

    public String path;

    public long size;

    public String versionName;
}
