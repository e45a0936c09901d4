/*
 * Finds APK, XAPK and APKS package files on external storage and attaches an icon Drawable to each
 * one. Several entry points append to the shared scannedFiles list. These are the recursive walks
 * scanWithProgress, scanDirectory and deepScan, the fixed folder lists in scanCommonFolders and
 * scanStorageFolders, and a MediaStore query. The walks share visitedPaths, so a directory already
 * listed is skipped. loadIcons then goes through the list and picks an extractor by type string.
 * XAPK and APKS archives are handled by copying an inner APK into cacheDir and reusing the APK
 * path. Loops poll the volatile cancelled flag so work can stop early.
 */
package app.apk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import progress.ProgressCallback;
import zx.coders.mginstaller.R;

public final class FileIconScanner {
    /**
     * Names and one path fragment that scanWithProgress and scanDirectory reject with a
     * case-insensitive substring test on a directory's whole absolute path. deepScan keeps its own
     * exact-name list and never reads this set.
     */
    public static final StringSet IGNORED_DIRS;
    /**
     * Supplies the fallback drawables, the Resources for decoded bitmaps and the content resolver
     * for the MediaStore query.
     */
    public Context context;
    /**
     * Results shared by every scan method and read by loadIcons, which fills in each item's icon.
     * Only scanMediaStore checks this list for an existing path before adding, so running it after
     * the filesystem walks avoids duplicates, while the reverse order does not.
     */
    public ArrayList<FileItem> scannedFiles;
    /**
     * Used only by loadIconFromApk to parse an archive and load its application icon.
     */
    public PackageManager packageManager;
    /**
     * Holds extracted inner APKs named with temp_ or base_ prefixes. loadIcons deletes any such
     * files left here once its loop completes.
     */
    public File cacheDir;
    /**
     * Absolute directory paths already entered by scanWithProgress, scanDirectory or deepScan.
     * Once a path is here, all three return at once for it, which also stops cycles and repeated
     * subtrees when folder lists overlap.
     */
    public HashSet visitedPaths;
    /**
     * Volatile, so a write from any thread is seen by the scan and icon loops, which check it at
     * each directory and each item.
     */
    public volatile boolean cancelled;

    static {
        StringSet ignoredDirs = new StringSet();
        ignoredDirs.add("system");
        ignoredDirs.add("proc");
        ignoredDirs.add("sys");
        ignoredDirs.add("root");
        ignoredDirs.add("dev");
        ignoredDirs.add("cache");
        ignoredDirs.add("tmp");
        ignoredDirs.add("lost+found");
        ignoredDirs.add("mnt");
        // Because the test is a substring match on the lowercased full path, this entry rejects
        // /storage/emulated/0/Android/data and everything below it. Likewise "tmp" rejects a
        // folder such as Download/tmp_apks.
        ignoredDirs.add("storage/emulated/0/Android/data");

        IGNORED_DIRS = ignoredDirs;
    }

    /**
     * Lowercases first, so "Game.APK" gives "APK". Any other name gives "Unknown", which loadIcons
     * answers with the default icon. This includes a MediaStore row matched only by MIME type.
     */
    public static String getFileType(String fileName) {
        String lowerName = fileName.toLowerCase();
        if (lowerName.endsWith(".apk")) {
            return "APK";
        }
        if (lowerName.endsWith(".xapk")) {
            return "XAPK";
        }
        if (lowerName.endsWith(".apks")) {
            return "APKS";
        }
        return "Unknown";
    }

    /**
     * Case-sensitive, so every caller passes an already lowercased name. ".xapk" and ".apks" do
     * not end with ".apk", so the three tests never overlap.
     */
    public static boolean isPackageFile(String fileName) {
        return fileName.endsWith(".apk") || fileName.endsWith(".xapk") || fileName.endsWith(".apks");
    }

    // Recursive scan that reports progress; system-like folders are limited to a shallower depth
    public final void scanWithProgress(File dir, ProgressCallback callback, int depth, int maxDepth) {
        // Checked first so a cancelled scan unwinds through every pending recursive call without
        // touching the disk.
        if (this.cancelled) {
            return;
        }
        if (dir.exists() && dir.canRead()) {
            String dirPath = dir.getAbsolutePath();
            if (this.visitedPaths.contains(dirPath)) {
                return;
            }
            // The path is recorded before the depth test. A directory first reached beyond
            // maxDepth therefore stays marked and is not listed later, even through a shallower
            // route.
            this.visitedPaths.add(dirPath);
            if (depth > maxDepth) {
                return;
            }
            // Runs after the visited mark, so a rejected directory is also remembered and skipped
            // quickly the next time.
            for (String ignoredDir : IGNORED_DIRS) {
                if (dirPath.toLowerCase().contains(ignoredDir.toLowerCase())) {
                    return;
                }
            }
            // Tests this directory's own name, so a hidden directory is dropped along with its
            // whole subtree.
            if (dir.getName().startsWith(".")) {
                return;
            }
            File[] files = dir.listFiles();
            // listFiles returns null when the path is not a listable directory or an I/O error
            // occurs, and that ends this branch quietly.
            if (files == null) {
                return;
            }
            // First pass: package files only, so all of this directory's files are recorded before
            // any subdirectory is entered. foundCount is local, so progress counts restart in each
            // directory.
            int foundCount = 0;
            for (File child : files) {
                if (this.cancelled) {
                    return;
                }
                if (child.isFile() && isPackageFile(child.getName().toLowerCase())) {
                    long size = child.length();
                    // Skips empty files and any file of 5368709120 bytes or more.
                    if (size > 0L && size < 5368709120L) {
                        String name = child.getName();
                        String type = getFileType(name);
                        String path = child.getAbsolutePath();
                        child.lastModified();
                        FileItem fileItem = new FileItem(name, path, type, size);
                        this.scannedFiles.add(fileItem);
                        foundCount++;
                        // Reports every tenth find in this directory. For example, foundCount 20
                        // gives min(4, 40) + 50 = 54, and the value tops out at 90 from 200 finds
                        // on.
                        if (foundCount % 10 == 0) {
                            int progress = Math.min(foundCount / 5, 40) + 50;
                            callback.onProgress("\u067e\u06cc\u062f\u0627 \u0634\u062f: " + foundCount
                                    + " \u0641\u0627\u06cc\u0644", progress);
                        }
                    }
                }
            }
            // Second pass over the same listing, recursing into subdirectories.
            int dirCount = 0;
            for (File child : files) {
                if (this.cancelled) {
                    return;
                }
                if (child.isDirectory()) {
                    String childName = child.getName().toLowerCase();
                    // Folders named android, data or obb are still entered, but with maxDepth
                    // lowered to at most 4, and the lowered value is passed to all their
                    // descendants. For example, from depth 2 with maxDepth 10, a child "data" is
                    // called with depth 3 and maxDepth 4, so only depths 3 and 4 below it are
                    // listed.
                    if (!childName.equals("android") && !childName.equals("data") && !childName.equals("obb")) {
                        scanWithProgress(child, callback, depth + 1, maxDepth);
                    } else {
                        scanWithProgress(child, callback, depth + 1, Math.min(maxDepth, 4));
                    }
                    dirCount++;
                    // Every 50th subdirectory reports min(dirCount/100 + 30, 40) + 50. At 50 this
                    // is 0 + 30 + 50 = 80, and it reaches 90 at 1000 subdirectories.
                    if (dirCount % 50 == 0) {
                        int progress = Math.min(dirCount / 100 + 30, 40) + 50;
                        callback.onProgress("\u0627\u0633\u06a9\u0646 \u067e\u0648\u0634\u0647\u200c\u0647\u0627: "
                                + dirCount, progress);
                    }
                }
            }
        }
    }

    /**
     * Visits items by index up to the size read on entry and sets each item's icon. The icon comes
     * from the extractor for its type, or from the fallback chain when extraction yields nothing
     * or throws. Each extractor returns null instead of throwing for archive errors, so the catch
     * mainly covers resource lookups.
     */
    public final void loadIcons() {
        int totalFiles = this.scannedFiles.size();
        int processedCount = 0;
        while (true) {
            if (processedCount >= totalFiles) {
                break;
            }
            // Returning here also skips the temp-file sweep below, so extracted files from a
            // cancelled run stay in cacheDir until a later complete run.
            if (this.cancelled) {
                return;
            }
            FileItem fileItem = this.scannedFiles.get(processedCount);
            try {
                Drawable icon = null;
                String type = fileItem.type;

                // Dispatch on the exact strings produced by getFileType. "Unknown" matches none of
                // them and falls through with a null icon.
                if (type.equals("APK")) {
                    icon = loadIconFromApk(fileItem.path);

                } else if (type.equals("XAPK")) {
                    icon = loadIconFromXapk(fileItem.path);

                } else if (type.equals("APKS")) {
                    icon = loadIconFromApks(fileItem.path);

                }

                // Fall back to a default icon
                if (icon == null) {
                    icon = this.context.getDrawable(R.drawable.ic_file_package);
                    // ic_file is tried only when ic_file_package cannot be loaded, and only that
                    // second drawable gets the icon_dark tint. The icon can still end up null if
                    // both lookups fail.
                    if (icon == null) {
                        icon = this.context.getDrawable(R.drawable.ic_file);
                        if (icon != null) {
                            icon.setColorFilter(ContextCompat.getColor(this.context, R.color.icon_dark),
                                    PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                }
                fileItem.icon = icon;

            } catch (Exception e) {
                // Uses the same fallback chain as the normal path, so a failure in one item does
                // not stop the loop.
                Log.e("FileScanner", "Error loading icon for: " + fileItem.name, e);
                // Default icon on error
                Drawable defaultIcon = this.context.getDrawable(R.drawable.ic_file_package);
                if (defaultIcon == null) {
                    defaultIcon = this.context.getDrawable(R.drawable.ic_file);
                    if (defaultIcon != null) {
                        defaultIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.icon_dark),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                }
                fileItem.icon = defaultIcon;
            }

            // Logs at items 0, 5, 10 and so on.
            if (processedCount % 5 == 0) {
                Log.d("FileScanner", "Loading icons: " + processedCount + "/" + totalFiles);
            }
            processedCount++;
        }

        // Clean temp files
        if (this.cacheDir != null && this.cacheDir.exists()) {
            File[] files = this.cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && (file.getName().startsWith("temp_")
                            || file.getName().startsWith("base_"))) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Tries PackageManager first, then falls back to reading PNG launcher icons straight out of
     * the archive. Returns null when neither works. It is also the shared last step for XAPK and
     * APKS archives, which pass it a temporary copy of an inner APK.
     */
    public final Drawable loadIconFromApk(String apkPath) {
        try {
            // Try getting icon with PackageManager
            PackageInfo packageInfo = this.packageManager.getPackageArchiveInfo(apkPath, 1);
            if (packageInfo != null && packageInfo.applicationInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // Pointing both source dirs at the archive lets getApplicationIcon load resources
                // from this uninstalled file.
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
                try {
                    Drawable icon = this.packageManager.getApplicationIcon(appInfo);
                    if (icon != null) {
                        return icon;
                    }
                } catch (Exception e) {
                    // A failure here is only logged, and the method continues to the ZIP scan
                    // below.
                    Log.e("FileScanner", "Error getting icon from PackageManager", e);
                }

            }

            // Fallback taken when PackageManager cannot parse the archive or returns no icon.
            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(apkPath));
            try {
                // Try common icon paths
                String[] iconPaths = {
                        "res/mipmap-xxxhdpi/ic_launcher.png", "res/mipmap-xxhdpi/ic_launcher.png",
                        "res/mipmap-xhdpi/ic_launcher.png", "res/mipmap-hdpi/ic_launcher.png", "res/mipmap-mdpi/ic_launcher.png",
                        "res/drawable-xxxhdpi/ic_launcher.png", "res/drawable-xxhdpi/ic_launcher.png",
                        "res/drawable-xhdpi/ic_launcher.png", "res/drawable-hdpi/ic_launcher.png", "res/drawable-mdpi/ic_launcher.png",
                        "res/mipmap-xxxhdpi/app_icon.png", "res/mipmap-xxhdpi/app_icon.png", "res/mipmap-xhdpi/app_icon.png",
                        "res/mipmap-hdpi/app_icon.png", "res/mipmap-mdpi/app_icon.png", "res/drawable/icon.png",
                        "res/drawable/app_icon.png", "res/drawable/ic_launcher.png"
                };

                ZipEntry entry;
                // Entries are compared in archive order, so the first listed path found in the
                // archive wins, not the highest density in iconPaths. A match that fails to decode
                // ends the inner search, and the walk moves on to the next entry.
                while ((entry = zipIn.getNextEntry()) != null) {
                    String name = entry.getName();
                    for (String path : iconPaths) {
                        if (name.equals(path)) {

                            // Reads the rest of the current entry only, and stops early once a
                            // size cap is passed.
                            byte[] iconData = readEntryBytes(zipIn);
                            if (iconData != null && iconData.length > 0) {

                                Bitmap bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                                if (bitmap != null) {
                                    return new BitmapDrawable(context.getResources(), bitmap);
                                }
                            }
                            break;
                        }
                    }
                    // Advances past any unread data of this entry before getNextEntry.
                    zipIn.closeEntry();
                }
            } finally {
                zipIn.close();
            }
        } catch (Exception e) {
            Log.e("FileScanner", "Error extracting icon from APK", e);
        }
        return null;
    }

    /**
     * Tries several sources in a fixed order and returns the first icon that decodes. First it
     * reads an icon name from manifest.json, then looks for image files by base name, then uses
     * the base APK named under split_apks, and finally tries each inner .apk in archive order.
     * ZipInputStream reads only forward, so each stage reopens the file.
     */
    public final Drawable loadIconFromXapk(String xapkPath) {
        try {
            File xapkFile = new File(xapkPath);
            if (!xapkFile.exists()) {
                Log.e("FileScanner", "XAPK file does not exist: " + xapkPath);
                return null;
            }

            Log.d("FileScanner", "Extracting icon from XAPK: " + xapkPath);

            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(xapkFile));
            try {
                ZipEntry entry;
                // Default name, replaced only when manifest.json gives a non-empty "icon" value.
                String iconPath = "icon.png";

                while ((entry = zipIn.getNextEntry()) != null) {
                    String name = entry.getName();
                    Log.d("FileScanner", "Found entry: " + name);

                    // Reads only manifest.json, then stops the first pass. Other entries are only
                    // logged.
                    if (name.equals("manifest.json")) {
                        Log.d("FileScanner", "Found manifest.json");
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = zipIn.read(buffer)) != -1)
                            baos.write(buffer, 0, len);

                        String manifestContent = baos.toString("UTF-8");
                        Log.d("FileScanner", "Manifest content: " + manifestContent);

                        try {
                            JSONObject json = new JSONObject(manifestContent);
                            String manifestIcon = json.optString("icon", "");
                            if (!manifestIcon.isEmpty()) {
                                iconPath = manifestIcon;
                                Log.d("FileScanner", "Icon name from manifest: " + iconPath);
                            }
                        } catch (Exception e) {
                            Log.e("FileScanner", "Error parsing manifest", e);
                        }

                        break;
                    }
                    zipIn.closeEntry();
                }

                // The manifest name comes first, and later entries may repeat it. The match
                // ignores case, so "Icon.png" and "icon.png" behave the same.
                String[] possibleNames = {
                        iconPath, "icon.png", "icon.jpg", "icon.jpeg",
                        "Icon.png", "Icon.jpg", "ic_launcher.png", "ic_launcher.jpg",
                        "app_icon.png", "app_icon.jpg", "logo.png", "logo.jpg"
                };

                ZipInputStream zipIn2 = new ZipInputStream(new FileInputStream(xapkFile));
                try {
                    while ((entry = zipIn2.getNextEntry()) != null) {
                        String name = entry.getName();
                        // Compares only the part after the last slash. For example,
                        // "assets/Icon.PNG" gives "Icon.PNG", which matches "icon.png" ignoring
                        // case.
                        String baseName = name.lastIndexOf('/') != -1
                                ? name.substring(name.lastIndexOf('/') + 1)
                                : name;

                        // The first archive entry whose base name matches any candidate is
                        // decoded. If decoding fails, the break moves on to the next entry rather
                        // than the next candidate name.
                        for (String possibleName : possibleNames) {
                            if (baseName.equalsIgnoreCase(possibleName)) {
                                Log.d("FileScanner",
                                        "Found icon file: " + name + " (matching: " + possibleName + ")");

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = zipIn2.read(buffer)) != -1)
                                    baos.write(buffer, 0, len);

                                byte[] iconData = baos.toByteArray();
                                Bitmap bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);

                                if (bitmap != null) {
                                    Log.d("FileScanner", "Icon decoded successfully from: " + name);
                                    return new BitmapDrawable(this.context.getResources(), bitmap);
                                } else

                                    Log.w("FileScanner", "Failed to decode bitmap from: " + name);

                                break;
                            }
                        }

                        zipIn2.closeEntry();
                    }
                } finally {
                    zipIn2.close();
                }

                Log.d("FileScanner", "Icon not found in XAPK root, trying to extract from base APK");
                String baseApkName = null;
                // Third pass, which reads manifest.json again to find the base split's file name.
                ZipInputStream zipIn3 = new ZipInputStream(new FileInputStream(xapkFile));
                try {
                    while ((entry = zipIn3.getNextEntry()) != null) {
                        String name = entry.getName();
                        if (name.equals("manifest.json")) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = zipIn3.read(buf)) != -1)
                                baos.write(buf, 0, len);

                            String manifest = baos.toString("UTF-8");
                            try {
                                JSONObject json = new JSONObject(manifest);
                                JSONArray splitApks = json.optJSONArray("split_apks");
                                if (splitApks != null) {
                                    for (int i = 0; i < splitApks.length(); i++) {
                                        JSONObject split = splitApks.getJSONObject(i);
                                        // For example, split_apks
                                        // [{"id":"base","file":"base.apk"}] sets baseApkName to
                                        // "base.apk". With no split whose id is "base", the name
                                        // stays null and this stage is skipped.
                                        if ("base".equals(split.optString("id", ""))) {
                                            baseApkName = split.optString("file", "");
                                            break;
                                        }
                                    }
                                }

                                if (baseApkName != null)
                                    Log.d("FileScanner", "Found base APK: " + baseApkName);
                                break;
                            } catch (Exception e) {
                                Log.e("FileScanner", "Error parsing manifest for base APK", e);
                                break;
                            }
                        }
                        zipIn3.closeEntry();
                    }
                } finally {
                    zipIn3.close();
                }

                if (baseApkName != null) {
                    // A millisecond timestamp keeps the name apart from earlier copies, and the
                    // temp_ prefix is swept by loadIcons.
                    File tempApk = new File(this.cacheDir, "temp_base_" + System.currentTimeMillis() + ".apk");
                    if (extractZipEntry(tempApk, xapkPath, baseApkName)) {
                        Drawable icon = loadIconFromApk(tempApk.getAbsolutePath());

                        // Deleted right after use, whether or not an icon was found.
                        tempApk.delete();

                        if (icon != null) {
                            Log.d("FileScanner", "Icon extracted from base APK");
                            return icon;
                        }
                    }
                }

                // Last resort: each .apk entry in archive order is copied out, tried and deleted
                // in turn until one yields an icon. A large archive may therefore be copied many
                // times.
                ZipInputStream zipIn4 = new ZipInputStream(new FileInputStream(xapkFile));
                try {
                    while ((entry = zipIn4.getNextEntry()) != null) {

                        String name = entry.getName();
                        if (name.toLowerCase().endsWith(".apk") && !name.equals("manifest.json")) {

                            File tempApk = new File(this.cacheDir, "temp_apk_" + System.currentTimeMillis() + ".apk");
                            if (extractZipEntry(tempApk, xapkPath, name)) {
                                Drawable icon = loadIconFromApk(tempApk.getAbsolutePath());

                                tempApk.delete();

                                if (icon != null) {
                                    Log.d("FileScanner", "Icon extracted from APK: " + name);
                                    return icon;
                                }
                            }
                        }
                        zipIn4.closeEntry();
                    }
                } finally {
                    zipIn4.close();
                }
            } finally {
                zipIn.close();
            }
        } catch (Exception e) {
            Log.e("FileScanner", "Error extracting icon from XAPK: " + e.getMessage(), e);
        }

        Log.w("FileScanner", "No icon found in XAPK: " + xapkPath);
        return null;
    }

    /**
     * Copies the base split out and tries it first. It then falls back to every inner .apk in
     * archive order, deleting each temporary copy after use. Returns null if none gives an icon or
     * the archive cannot be read.
     */
    public final Drawable loadIconFromApks(String apksPath) {
        try {
            String baseApkPath = extractBaseApk(apksPath);
            if (baseApkPath != null) {
                Drawable icon = loadIconFromApk(baseApkPath);

                // extractBaseApk created this file, so it is removed here right after the icon
                // attempt.
                new File(baseApkPath).delete();

                if (icon != null)
                    return icon;
            }

            // Reached when no base entry exists or the base APK gave no icon.
            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(apksPath));
            try {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    String name = entry.getName();
                    if (name.toLowerCase().endsWith(".apk") && !name.equals("manifest.json")) {
                        File tempApk = new File(this.cacheDir, "temp_apk_" + System.currentTimeMillis() + ".apk");
                        if (extractZipEntry(tempApk, apksPath, name)) {
                            Drawable icon = loadIconFromApk(tempApk.getAbsolutePath());

                            tempApk.delete();

                            if (icon != null)
                                return icon;
                        }

                    }
                    zipIn.closeEntry();
                }
            } finally {
                zipIn.close();
            }
        } catch (Exception e) {
            Log.e("FileScanner", "Error extracting icon from APKS", e);
        }
        return null;
    }

    /**
     * Copies the first entry whose name equals entryName or ends with "/" + entryName into
     * outputFile, overwriting it. Returns true after a copy and false when no entry matches or any
     * I/O error occurs. For example, entryName "base.apk" also matches "splits/base.apk".
     */
    public static boolean extractZipEntry(File outputFile, String zipPath, String entryName) {
        try {
            File zipFile = new File(zipPath);
            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {

                    String name = entry.getName();
                    if (name.equals(entryName) || name.endsWith("/" + entryName)) {
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        try {
                            byte[] buffer = new byte[8192];
                            int len;
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // the loop copies exactly one entry.
                            while ((len = zipIn.read(buffer)) > 0)

                                fos.write(buffer, 0, len);

                            return true;
                        } finally {
                            fos.close();
                        }
                    }

                    zipIn.closeEntry();
                }
                // No entry matched. outputFile is never created in that case.
                return false;
            } finally {
                zipIn.close();
            }
        } catch (Exception e) {
            Log.e("FileScanner", "Error extracting file from ZIP: " + entryName, e);
            return false;
        }
    }

    /**
     * Copies the first entry that looks like a base split into cacheDir and returns the copy's
     * absolute path. Returns null when nothing matches or reading fails. The caller owns the
     * returned file and must delete it.
     */
    public final String extractBaseApk(String apksPath) {
        try {
            File apksFile = new File(apksPath);
            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(apksFile));
            try {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    String name = entry

                            .getName()
                            .toLowerCase();

                    // The name is lowercased first, so "Base.APK" matches. Besides the exact
                    // forms, any .apk entry whose name contains "base" is taken, for example
                    // "splits/base-master.apk".
                    if (name.equals("base.apk") || name.endsWith("/base.apk") || name.equals("base.apks")
                            || name.endsWith("/base.apks") || (name.contains("base") && name.endsWith(".apk"))) {
                        // The base_ prefix lets loadIcons sweep the file if the caller never
                        // deletes it.
                        File tempApk = new File(this.cacheDir, "base_" + System.currentTimeMillis() + ".apk");
                        FileOutputStream fos = new FileOutputStream(tempApk);

                        try {
                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = zipIn.read(buffer)) > 0)

                                fos.write(buffer, 0, len);

                            return tempApk.getAbsolutePath();
                        } finally {
                            fos.close();
                        }

                    }
                    zipIn.closeEntry();
                }
            } finally {
                zipIn.close();
            }
        } catch (Exception e) {
            Log.e("FileScanner", "Error extracting base APK from APKS", e);
        }
        return null;
    }

    /**
     * Reads the current entry into memory and returns what was read. Returns null only on an I/O
     * error. The cap is checked after each write, so a capped result can go past 10485760 bytes by
     * up to one 8192-byte buffer and is cut off.
     */
    public static byte[] readEntryBytes(ZipInputStream zipIn) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = zipIn.read(buffer)) != -1) {

                baos

                        .write(buffer, 0, len);

                if (baos.size() > 10485760) {

                    Log.w("FileScanner", "File too large, stopping read: " + baos.size());
                    break;

                }

            }

            return baos.toByteArray();

        } catch (Exception e) {
            Log.e("FileScanner", "Error reading ZIP entry content: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Recursive walk with no depth limit. It relies on visitedPaths and IGNORED_DIRS to stay
     * bounded. Unlike scanWithProgress, it handles files and subdirectories in one pass in listing
     * order and reports no progress.
     */
    public final void scanDirectory(File dir) {
        if (this.cancelled) {
            return;
        }
        if (dir.exists() && dir.canRead()) {
            String dirPath = dir.getAbsolutePath();
            if (this.visitedPaths.contains(dirPath)) {
                return;
            }
            this.visitedPaths.add(dirPath);
            for (String ignoredDir : IGNORED_DIRS) {
                if (dirPath.toLowerCase().contains(ignoredDir.toLowerCase())) {
                    return;
                }
            }
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File child : files) {
                if (this.cancelled) {
                    return;
                }
                if (child.isFile()) {
                    if (isPackageFile(child.getName().toLowerCase())) {
                        long size = child.length();
                        if (size > 0L && size < 5368709120L) {
                            String name = child.getName();
                            String type = getFileType(name);
                            String path = child.getAbsolutePath();
                            child.lastModified();
                            FileItem fileItem = new FileItem(name, path, type, size);
                            this.scannedFiles.add(fileItem);
                        }
                    }
                } else if (child.isDirectory()) {
                    String childName = child.getName().toLowerCase();
                    // Filters children by name, not the start directory. So passing Android/obb
                    // directly still scans it, while obb reached from a parent named "android" is
                    // never entered.
                    if (!childName.startsWith(".") && !childName.equals("android") && !childName.equals("data")) {
                        scanDirectory(child);
                    }
                }
            }
        }
    }

    /**
     * Follows every subdirectory down to depth 6 and returns above that. It skips a directory by
     * exact name match on its own name, which is lighter than the substring test on the full path
     * used elsewhere.
     */
    public final void deepScan(File dir, int depth) {
        if (this.cancelled) {
            return;
        }
        if (dir.exists() && dir.canRead()) {
            // The depth test comes before the visited mark, so a directory too deep to scan is not
            // recorded and can still be scanned from a shallower path.
            if (depth > 6) {
                return;
            }
            String dirPath = dir.getAbsolutePath();
            if (this.visitedPaths.contains(dirPath)) {
                return;
            }
            this.visitedPaths.add(dirPath);
            String dirName = dir.getName().toLowerCase();
            if (!dirName.startsWith(".") && !dirName.equals("system") && !dirName.equals("proc")
                    && !dirName.equals("sys") && !dirName.equals("dev") && !dirName.equals("cache")
                    && !dirName.equals("tmp") && !dirName.equals("lost+found")) {
                File[] files = dir.listFiles();
                if (files == null) {
                    return;
                }
                for (File child : files) {
                    if (this.cancelled) {
                        return;
                    }
                    if (child.isFile()) {
                        if (isPackageFile(child.getName().toLowerCase())) {
                            long size = child.length();
                            if (size > 0L && size < 5368709120L) {
                                String name = child.getName();
                                String type = getFileType(name);
                                String path = child.getAbsolutePath();
                                child.lastModified();
                                FileItem fileItem = new FileItem(name, path, type, size);
                                this.scannedFiles.add(fileItem);
                            }
                        }
                    } else if (child.isDirectory()) {
                        deepScan(child, depth + 1);
                    }
                }
            }
        }
    }

    /**
     * The storage root is scanned first. Since scanDirectory recurses through it, most later
     * entries are already in visitedPaths and return at once. Android/obb is listed explicitly
     * because the root walk never enters "android".
     */
    public final void scanCommonFolders() {
        if (this.cancelled) {
            return;
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String[] folders = {
                root, root + "/Download", root + "/Downloads", root + "/APK", root + "/Apk",
                root + "/XAPK", root + "/APKS", root + "/Games", root + "/Game", root + "/Android/obb",
                root + "/WhatsApp/Media/WhatsApp Documents", root + "/Telegram/Telegram Documents",
                root + "/Download/APK", root + "/Download/Game", root + "/Downloads/APK", root + "/Downloads/Game"
        };
        for (String folder : folders) {
            if (this.cancelled) {
                return;
            }
            File dir = new File(folder);
            if (dir.exists() && dir.canRead()) {
                scanDirectory(dir);
            }
        }
    }

    /**
     * Scans the external storage root and the public Downloads folder, then a fixed list of
     * /storage/emulated/0 paths. When the storage root is /storage/emulated/0, those later paths
     * are mostly already visited and return immediately.
     */
    public final void scanStorageFolders() {
        if (this.cancelled) {
            return;
        }
        File[] roots = {
                Environment.getExternalStorageDirectory(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        };
        for (File root : roots) {
            if (this.cancelled) {
                return;
            }
            // A null or missing root is skipped.
            if (root != null && root.exists()) {
                scanDirectory(root);
            }
        }
        String[] folders = {
                "/storage/emulated/0/Download", "/storage/emulated/0/Downloads", "/storage/emulated/0/APK",
                "/storage/emulated/0/XAPK", "/storage/emulated/0/APKS", "/storage/emulated/0/Android/obb",
                "/storage/emulated/0/Games", "/storage/emulated/0/Game", "/storage/emulated/0/Documents",
                "/storage/emulated/0/Music", "/storage/emulated/0/Movies", "/storage/emulated/0/Pictures",
                "/storage/emulated/0/DCIM", "/storage/emulated/0/WhatsApp/Media/WhatsApp Documents",
                "/storage/emulated/0/Telegram/Telegram Documents"
        };
        for (String folder : folders) {
            if (this.cancelled) {
                return;
            }
            File dir = new File(folder);
            if (dir.exists() && dir.canRead()) {
                scanDirectory(dir);
            }
        }
    }

    /**
     * Asks MediaStore for package files, newest first, and appends those not already in
     * scannedFiles by path. Progress is reported in the 10 to 30 range. Any query or cursor error
     * is only logged, and whatever was added before it stays in the list.
     */
    public final void scanMediaStore(ProgressCallback callback) {
        if (this.cancelled) {
            return;
        }
        try {
            String[] projection = {"_id", "_display_name", "_data", "_size", "date_modified"};
            // Bound in order to the three LIKE placeholders and the mime_type placeholder in the
            // selection below.
            String[] selectionArgs = {"%.apk", "%.xapk", "%.apks", "application/vnd.android.package-archive"};
            Uri contentUri = MediaStore.Files.getContentUri("external");
            // The size bounds match the filesystem walks, so both sources accept the same file
            // sizes.
            Cursor cursor = this.context.getContentResolver().query(contentUri, projection,
                    "(_data LIKE ? OR _data LIKE ? OR _data LIKE ? OR mime_type = ?) AND _size > 0 AND _size < 5368709120",
                    selectionArgs, "date_modified DESC");
            if (cursor != null) {
                try {
                    // moveToFirst is false for an empty result, so count is at least 1 inside and
                    // the division below is safe.
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex("_display_name");
                        int dataIndex = cursor.getColumnIndex("_data");
                        int sizeIndex = cursor.getColumnIndex("_size");
                        int dateIndex = cursor.getColumnIndex("date_modified");
                        int count = cursor.getCount();
                        int processed = 0;
                        do {
                            if (this.cancelled) {
                                return;
                            }
                            processed++;
                            if (processed % 5 == 0) {
                                // Every fifth row reports processed*20/count + 10. For example,
                                // row 5 of 50 gives 100/50 + 10 = 12, and the last row gives close
                                // to 30.
                                int progress = processed * 20 / count + 10;
                                callback.onProgress("\u067e\u0631\u062f\u0627\u0632\u0634 \u0641\u0627\u06cc\u0644 "
                                        + processed + "/" + count, progress);
                            }
                            String name = cursor.getString(nameIndex);
                            String path = cursor.getString(dataIndex);
                            long size = cursor.getLong(sizeIndex);
                            cursor.getLong(dateIndex);
                            // Rows whose path is null or whose file no longer exists on disk are
                            // dropped.
                            if (path != null && size > 0L && size < 5368709120L && new File(path).exists()) {
                                boolean alreadyAdded = false;
                                // Linear search through the list for every row, so cost grows with
                                // rows times list size.
                                Iterator iterator = this.scannedFiles.iterator();
                                while (iterator.hasNext()) {
                                    if (((FileItem) iterator.next()).path.equals(path)) {
                                        alreadyAdded = true;
                                        break;
                                    }
                                }
                                if (!alreadyAdded) {
                                    String type = getFileType(name);
                                    FileItem fileItem = new FileItem(name, path, type, size);
                                    this.scannedFiles.add(fileItem);
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Closed in finally, so the early return on cancel also releases the cursor.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e("FileScanner", "Error scanning with MediaStore", e);
        }
    }
}
