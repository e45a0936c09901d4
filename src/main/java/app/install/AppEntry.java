/*
 * Mutable holder for one installed app's label, package, version, size, install time, icon and
 * system flag.
 */
package app.install;

import android.graphics.drawable.Drawable;

public final class AppEntry {
    public boolean isSystem;
    public long installTime;
    public String packageName;
    public String label;
    public long sizeBytes;
    public String versionName;
    public String sizeText;
    public Drawable icon;
}
