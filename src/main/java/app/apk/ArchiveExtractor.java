/*
 * Maps archive entry names to files under a root directory and refuses any name that would land
 * outside it.
 */
package app.apk;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class ArchiveExtractor {
    public volatile boolean cancelled;
    public long extractedBytes = 0;

    /**
     * Returns null instead of throwing for every rejection and for any IOException. The canonical
     * path must equal the root or start with the root plus a separator, so a sibling like
     * /data/appX is refused for root /data/app. After that, names containing ".." or starting with
     * "/" are refused even when they resolve inside the root, e.g. "a/../b".
     */
    public static File resolveEntry(File rootDir, String entryName) {
        try {
            File destFile = new File(rootDir, entryName);
            String canonicalPath = destFile.getCanonicalPath();
            String rootPath = rootDir.getCanonicalPath();
            if (canonicalPath.startsWith(rootPath + File.separator) || canonicalPath.equals(rootPath)) {
                if (entryName.contains("..") || entryName.startsWith("/") || entryName.contains("\\..") || entryName.contains("../")) {
                    Log.w("ArchiveExtractor", "Suspicious path: " + entryName);
                    return null;
                }
                return destFile;
            }
            Log.w("ArchiveExtractor", "Zip Slip detected: " + entryName);
            return null;
        } catch (IOException e) {
            Log.e("ArchiveExtractor", "Error resolving path: " + entryName, e);
            return null;
        }
    }
}
