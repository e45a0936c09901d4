/*
 * Copies OBB expansion files from an extracted package folder into a group folder under
 * Android/obb, one JSON entry at a time. copyObbFiles resolves the OBB root, then for each entry
 * finds the source by name anywhere under the extraction folder. It picks a destination subfolder
 * with resolveObbDestination and copies through copyFileAtomic, which reports byte progress to an
 * ObbProgressReporter; failures are written into the reporter's msg array. The cancelled flag is
 * reset at the start of each run and is volatile, so another thread can stop the work between
 * files or between buffer writes.
 */
package app.apk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ObbManager {
    /**
     * Stored as the application context, which outlives any Activity passed in.
     */
    public final Context context;
    /**
     * Destinations written during the latest copyObbFiles call; cleared at its start.
     */
    public final CopiedFileList copiedFiles = new CopiedFileList();
    public volatile boolean cancelled = false;

    public ObbManager(Context context) {
        this.context = context.getApplicationContext();
    }

    // Falls back to obbDir when the path is empty, unusable or leaves obbDir.
    public static File resolveObbDestination(File obbDir, String queryPackageName, String requestedLabel) {
        if (requestedLabel == null || requestedLabel.isEmpty()) {
            return obbDir;
        }
        try {
            String relativePath = requestedLabel;
            // Example: with queryPackageName com.x and label "Android/obb/com.x/data", the three
            // prefix strips leave "data", giving obbDir/data.
            if (relativePath.startsWith("Android/obb/")) {
                relativePath = relativePath.substring(12);
            }
            if (relativePath.startsWith(queryPackageName)) {
                relativePath = relativePath.substring(queryPackageName.length());
            }
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }
            if (relativePath.isEmpty()) {
                return obbDir;
            }
            File file = new File(obbDir, relativePath);
            // Canonical paths resolve ".." and links, so a label like "../other" lands outside
            // obbDir and falls back to obbDir itself. Any exception from getCanonicalPath also
            // yields obbDir.
            return file.getCanonicalPath().startsWith(obbDir.getCanonicalPath()) ? file : obbDir;
        } catch (Exception e) {
            return obbDir;
        }
    }

    /**
     * Depth-first search: the files directly in a directory are checked before any subdirectory is
     * entered, so a match at that level wins over matches inside its subfolders. Returns null when
     * the directory is missing, cannot be listed, or holds no match.
     */
    public static File findFileByName(File directory, String queryName) {
        if (!directory.exists()) {
            return null;
        }
        File[] listFiles = directory.listFiles();
        if (listFiles == null) {
            return null;
        }
        for (File file : listFiles) {
            if (file.isFile() && file.getName().equals(queryName)) {
                return file;
            }
        }
        for (File subdirectory : listFiles) {
            if (subdirectory.isDirectory()) {
                File found = findFileByName(subdirectory, queryName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Copies into a ".tmp" file next to the destination and renames it when complete.
    public final boolean copyFileAtomic(File sourceFile, File destinationFile, int progress, int maxProgress, ObbProgressReporter progressReporter) {
        // The temporary name is fixed per destination, and FileOutputStream truncates it, so a
        // leftover .tmp from an earlier attempt is overwritten.
        File createTempFile = new File(destinationFile.getParentFile(), destinationFile.getName() + ".tmp");
        try {
            long length = sourceFile.length();
            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(createTempFile);
                try {
                    byte[] buffer = new byte[131072];
                    long copied = 0;
                    while (true) {
                        int read = fileInputStream.read(buffer);
                        // read returns -1 at end of stream; a 0 return also ends the copy here.
                        if (read <= 0) {
                            break;
                        }
                        // Cancellation is checked after each read and before writing, so a
                        // cancelled copy deletes its partial temp file and returns false.
                        if (this.cancelled) {
                            fileOutputStream.close();
                            createTempFile.delete();
                            fileInputStream.close();
                            return false;
                        }
                        fileOutputStream.write(buffer, 0, read);
                        copied += read;
                        // Passes index+1 so the reporter sees one-based file numbers, along with
                        // bytes copied so far out of the source length taken before copying.
                        progressReporter.reportObbProgress(progress + 1, maxProgress, copied, length);
                    }
                    fileOutputStream.flush();
                    // sync forces the written bytes to storage before the rename makes them
                    // visible under the final name.
                    fileOutputStream.getFD().sync();
                    fileOutputStream.close();
                    fileInputStream.close();
                    // The existing destination is removed first because File.renameTo is not
                    // guaranteed to replace an existing file.
                    if (destinationFile.exists()) {
                        destinationFile.delete();
                    }
                    if (createTempFile.renameTo(destinationFile)) {
                        return true;
                    }
                    createTempFile.delete();
                    return false;
                } catch (Throwable writeError) {
                    try {
                        fileOutputStream.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }
                    throw writeError;
                }
            } catch (Throwable readError) {
                try {
                    fileInputStream.close();
                } catch (Throwable closeError) {
                    readError.addSuppressed(closeError);
                }
                throw readError;
            }
        } catch (Exception e) {
            Log.e("ObbManager", "Error in copyFileAtomic", e);
            if (createTempFile.exists()) {
                createTempFile.delete();
            }
            return false;
        }
    }

    /**
     * Runs synchronously and reports problems only through progressReporter.msg[0] and the log.
     * Per-file failures are logged and skipped rather than stopping the loop. A null or empty
     * entry list returns before the OBB root is touched.
     */
    public final void copyObbFiles(File apkToInstall, String requestedGroupId, JSONArray appListEntry, ObbProgressReporter progressReporter) {
        File obbDir;
        this.cancelled = false;
        this.copiedFiles.clear();
        if (appListEntry == null || appListEntry.length() == 0) {
            return;
        }
        try {
            try {
                File appObbDir = this.context.getObbDir();
                // When getObbDir returns null, the shared external Android/obb path is used
                // directly, else getObbDir's parent. Either way requestedGroupId becomes the subdirectory.
                if (appObbDir != null) {
                    obbDir = new File(appObbDir.getParentFile(), requestedGroupId);
                } else {
                    obbDir = new File(new File(Environment.getExternalStorageDirectory(), "Android/obb"), requestedGroupId);
                }
            } catch (Exception e) {
                Log.e("ObbManager", "Error getting OBB dir", e);
                obbDir = null;
            }
            File file = obbDir;
            if (file == null) {
                progressReporter.msg[0] = "امکان دسترسی به پوشه OBB وجود ندارد";
            } else if (!file.exists() && !file.mkdirs() && !file.exists()) {
                progressReporter.msg[0] = "امکان ایجاد پوشه OBB وجود ندارد";
            } else {
                int copiedCount = 0;
                for (int index = 0; index < appListEntry.length(); index++) {
                    // Checked before each entry. After copyFileAtomic aborts a file on
                    // cancellation, this check at the next entry ends the run with the cancelled
                    // message.
                    if (this.cancelled) {
                        progressReporter.msg[0] = "لغو شد";
                        return;
                    }
                    JSONObject entry = appListEntry.getJSONObject(index);
                    // Entries without a "file" name are skipped silently. install_path defaults to
                    // empty, which resolves to the OBB root.
                    String fileName = entry.optString("file", "");
                    String installPath = entry.optString("install_path", "");
                    if (!fileName.isEmpty()) {
                        File foundFile = findFileByName(apkToInstall, fileName);
                        // A recursive match is preferred; otherwise the name is taken relative to
                        // the extraction folder, which also allows names that contain subfolders.
                        File sourceFile = (foundFile == null || !foundFile.exists()) ? new File(apkToInstall, fileName) : foundFile;
                        if (!sourceFile.exists()) {
                            Log.w("ObbManager", "OBB source not found: " + fileName);
                        } else {
                            // An install_path that names the OBB file itself stands for that file's folder.
                            File namedPath = new File(installPath);
                            // Example: install_path "Android/obb/pkg/main.obb" with source
                            // main.obb passes "Android/obb/pkg" on; when requestedGroupId is pkg,
                            // this resolves to the OBB root.
                            File destinationDir = resolveObbDestination(file, requestedGroupId, namedPath.getName().equals(sourceFile.getName()) ? namedPath.getParent() : installPath);
                            if (!destinationDir.exists()) {
                                destinationDir.mkdirs();
                            }
                            File destinationFile = new File(destinationDir, sourceFile.getName());
                            Log.d("ObbManager", "Copying OBB: " + sourceFile.getAbsolutePath() + " → " + destinationFile.getAbsolutePath());
                            if (copyFileAtomic(sourceFile, destinationFile, index, appListEntry.length(), progressReporter)) {
                                this.copiedFiles.add(destinationFile);
                                copiedCount++;
                                Log.d("ObbManager", "OBB copied: " + destinationFile.getAbsolutePath());
                            } else {
                                Log.e("ObbManager", "Failed to copy OBB: " + fileName);
                            }
                        }
                    }
                }
                Log.d("ObbManager", "OBB copy complete: " + copiedCount + "/" + appListEntry.length());
            }
        } catch (Exception e) {
            Log.e("ObbManager", "Error copying OBB", e);
            progressReporter.msg[0] = "خطا در کپی OBB: " + e.getMessage();
        }
    }
}
