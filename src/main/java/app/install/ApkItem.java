/*
 * Mutable holder for one listed package file; BindItemRunnable reads every field to fill a row.
 */
package app.install;

import android.graphics.drawable.Drawable;

public final class ApkItem {
    public String type,name,version,size,packageName;
    public Drawable icon;

    public boolean installed;
}
