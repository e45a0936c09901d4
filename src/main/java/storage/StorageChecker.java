/*
 * Checks free space before an install. checkSpace measures the data directory with StatFs, formats
 * both sizes through MainActivity.formatFileSize, and returns a CheckResult. The instance field
 * kind is not used by the static methods.
 */
package storage;

import android.os.Environment;
import android.os.StatFs;

import check.CheckResult;
import zx.coders.mginstaller.Activities.MainActivity;

/**
 * Compares the free space of the data partition, where packages are installed, with the bytes an
 * install needs.
 */
public final class StorageChecker {
    public final int kind;

    public StorageChecker(int kind) {
        this.kind = kind;
    }

    public static String formatSize(long bytes) {
        return MainActivity.formatFileSize(bytes);
    }

    /**
     * The detail names both sizes on two lines, whether or not the check passes.
     */
    public static CheckResult checkSpace(long needed) {
        // getAvailableBytes counts only the blocks available to apps, not the blocks reserved for
        // the system.
        long available = new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
        String detail = "فضای مورد نیاز: " + formatSize(needed) + "\nفضای خالی: " + formatSize(available);
        // Equal sizes pass. For example, needed 500 and available 500 give passed true, while
        // available 499 fails.
        return new CheckResult(available >= needed, detail);
    }
}
