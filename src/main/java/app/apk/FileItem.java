/*
 * Holds the fixed name, path, type and size of a listed archive plus a settable icon, and turns
 * the size into readable text for rows and toString.
 */
package app.apk;

import android.graphics.drawable.Drawable;

public final class FileItem {
    public Drawable icon;

    public final String name;

    public final String path;

    public final long size;

    public final String type;

    public FileItem(String name, String path, String type, long size) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.size = size;
    }

    /**
     * The thresholds are strict, so exactly 1024 bytes prints "1024 B" while 1536 prints "1.50
     * KB". String.format uses the default locale, so the decimal separator can differ between
     * devices.
     */
    public String formatSize() {
        if (this.size > 1073741824) {
            return String.format("%.2f GB", Double.valueOf(this.size / 1.073741824E9d));
        }
        if (this.size > 1048576) {
            return String.format("%.2f MB", Double.valueOf(this.size / 1048576.0d));
        }
        if (this.size > 1024) {
            return String.format("%.2f KB", Double.valueOf(this.size / 1024.0d));
        }
        return this.size + " B";
    }

    @Override
    public String toString() {
        return this.name + " (" + this.type + ") - " + formatSize();
    }
}
