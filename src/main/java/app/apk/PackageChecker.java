/*
 * Inspects APK files through PackageManager and by reading the ZIP directly. analyzeApk first
 * reads package metadata, then scans entry names for native ABIs, density folders and locale
 * folders, and finally combines both into a split type. A failure in either reading phase is
 * logged, and the other phase still contributes. checkCompatibility uses signaturesMatch and
 * hashSignature to compare an archive's signing certificates with those of an installed package of
 * the same name. Both methods report problems in their result objects instead of throwing.
 */
package app.apk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PackageChecker {
    public final PackageManager packageManager;

    /**
     * The package manager always comes from the passed context, because both mode branches do the
     * same thing.
     */
    public PackageChecker(Context context, int mode) {
        switch (mode) {
            case 1:
                context.getApplicationContext();
                this.packageManager = context.getPackageManager();
                return;
            default:
                context.getApplicationContext();
                this.packageManager = context.getPackageManager();
                return;
        }
    }

    /**
     * Errors in either reading phase are caught and logged, so a damaged archive still yields an
     * analysis that holds the defaults for anything that could not be read.
     */
    public ApkAnalysis analyzeApk(File apkFile) {
        ApkAnalysis analysis = new ApkAnalysis();
        analysis.abis = new ArrayList<>();

        // مقادیر پیش‌فرض
        analysis.density = 0;
        analysis.language = null;
        analysis.type = "unknown";

        analysis.file = apkFile;
        // File.length() gives 0 for a missing file, so size becomes 0 rather than an error.
        analysis.size = apkFile.length();

        // --- بخش اول: دریافت اطلاعات از PackageManager (با محافظ Try-Catch) ---
        try {
            PackageManager pm = packageManager;
            String file = apkFile.getAbsolutePath();

            // Reads the manifest of an archive that need not be installed; the component and
            // meta-data flags request more than the fields used below.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(file,
                    PackageManager.GET_ACTIVITIES |
                            PackageManager.GET_RECEIVERS |
                            PackageManager.GET_SERVICES |
                            PackageManager.GET_META_DATA);

            if (packageInfo != null) {
                analysis.packageName = packageInfo.packageName;

                if (Build.VERSION.SDK_INT >= 28) {
                    packageInfo.getLongVersionCode();
                }

                int minSdk = 0;
                int targetSdk = 0;

                // Without applicationInfo, minSdk is recorded as 0.
                if (packageInfo.applicationInfo != null) {
                    minSdk = packageInfo.applicationInfo.minSdkVersion;
                    targetSdk = packageInfo.applicationInfo.targetSdkVersion;
                }
                analysis.minSdk = minSdk;

                // splitNames exists only from API 26, and only its first name is kept; on older
                // releases this method does not set splitName.
                if (Build.VERSION.SDK_INT >= 26) {
                    String[] splitNames = packageInfo.splitNames;
                    if (splitNames != null && splitNames.length > 0) {
                        analysis.splitName = splitNames[0];
                    } else {
                        analysis.splitName = null;
                    }
                }

                // A null or empty split name counts as a base APK, and this flag decides the type
                // at the end.
                analysis.isBase = (analysis.splitName == null || analysis.splitName.isEmpty());

            } else {
                Log.w("ApkAnalyzer", "PackageInfo null for: " + apkFile.getName());
            }
        } catch (Exception e) {
            Log.e("ApkAnalyzer", "Error getting PackageInfo for " + apkFile.getName(), e);
        }

        // --- بخش دوم: تحلیل دستی ZIP ---
        HashSet<String> abis = new HashSet<>();
        HashSet<String> densities = new HashSet<>();
        HashSet<String> languages = new HashSet<>();

        // try-with-resources closes the ZIP even when scanning fails partway, and the sets filled
        // before the failure are still used.
        try (ZipFile zipFile = new ZipFile(apkFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();

                // The ABI is the second path segment, e.g. "lib/arm64-v8a/libfoo.so" gives
                // "arm64-v8a"; names other than the seven listed ABIs are dropped.
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    String[] parts = name.split("/");
                    if (parts.length >= 2) {
                        String abi = parts[1];
                        if (abi.equals("arm64-v8a") || abi.equals("armeabi-v7a") || abi.equals("armeabi") || abi.equals("x86") || abi.equals("x86_64") || abi.equals("mips") || abi.equals("mips64")) {
                            abis.add(abi);
                        }
                    }
                }

                // The qualifier must end the folder name, so "res/drawable-hdpi/a.png" counts as
                // hdpi but "res/drawable-hdpi-v4/a.png" does not. Only the first matching
                // qualifier is added for each entry.
                if (name.contains("res/") || name.contains("assets/")) {
                    if (name.contains("-ldpi/")) densities.add("ldpi");
                    else if (name.contains("-mdpi/")) densities.add("mdpi");
                    else if (name.contains("-hdpi/")) densities.add("hdpi");
                    else if (name.contains("-xhdpi/")) densities.add("xhdpi");
                    else if (name.contains("-xxhdpi/")) densities.add("xxhdpi");
                    else if (name.contains("-xxxhdpi/")) densities.add("xxxhdpi");
                    else if (name.contains("-nodpi/")) densities.add("nodpi");
                    else if (name.contains("-tvdpi/")) densities.add("tvdpi");
                }

                // The qualifier runs from just after "values-" to the next slash, e.g.
                // "res/values-fr/strings.xml" gives "fr"; "values-v21" and "values-en-rGB" fail
                // the two-letter pattern.
                if (name.contains("values-") && name.endsWith(".xml")) {
                    int start = name.indexOf("values-") + 7;
                    int end = name.indexOf('/', start);
                    if (end == -1) end = name.length();
                    String qualifier = name.substring(start, end);
                    if (qualifier.matches("[a-z]{2}(-[A-Z]{2})?")) {
                        languages.add(qualifier);
                    }
                }
                // Any path segment made of two lowercase letters, optionally followed by a dash
                // and two capitals, counts; for example "assets/locales/de-DE/x" gives "de-DE".
                if (name.contains("assets/locales/")) {
                    String[] parts = name.split("/");
                    for (String p : parts) {
                        if (p.matches("[a-z]{2}(-[A-Z]{2})?")) languages.add(p);
                    }
                }
                if (analysis.splitName == null && name.equals("AndroidManifest.xml")) {
                }
            }
        } catch (Exception e) {
            Log.e("ApkAnalyzer", "Error analyzing ZIP " + apkFile.getName(), e);
        }

        // --- بخش سوم: تبدیل داده‌ها ---
        if (!abis.isEmpty()) analysis.abis = new ArrayList<>(abis);

        if (!densities.isEmpty()) {
            // بالاترین تراکم موجود انتخاب می‌شود
            String[] dPriority = {"ldpi", "mdpi", "tvdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
            for (int i = dPriority.length - 1; i >= 0; i--) {
                if (densities.contains(dPriority[i])) {
                    switch (dPriority[i]) {
                        case "ldpi": analysis.density = 120; break;
                        case "mdpi": analysis.density = 160; break;
                        case "tvdpi": analysis.density = 213; break;
                        case "hdpi": analysis.density = 240; break;
                        case "xhdpi": analysis.density = 320; break;
                        case "xxhdpi": analysis.density = 480; break;
                        case "xxxhdpi": analysis.density = 640; break;
                    }
                    break;
                }
            }
        }

        // A language is reported only when exactly one was found; none or several leave it null.
        if (languages.size() == 1) analysis.language = languages.iterator().next();
        else if (languages.size() > 1) analysis.language = null;

        // تعیین نوع (Type)
        if (analysis.isBase) {
            analysis.type = "base";
        } else {
            String split = analysis.splitName != null ? analysis.splitName : "";
            if (split.startsWith("config.") || split.startsWith("config_")) {
                // Contents are checked in the order ABI, then density, then language, so
                // "config.xxhdpi" with lib/x86 entries becomes "abi".
                if (!analysis.abis.isEmpty()) analysis.type = "abi";
                else if (analysis.density > 0) analysis.type = "density";
                else if (analysis.language != null) analysis.type = "language";
                else {
                    // منطق دستی برای شناسایی نوع کانفیگ ناشناخته
                    String lower = split.toLowerCase();
                    // These name checks run only when the contents show nothing.
                    // "config.arm64_v8a" becomes abi and "config.xxhdpi" becomes density. After
                    // that, any lowercased name ending in two letters, such as "config.fr",
                    // becomes language.
                    if (lower.contains("arm") || lower.contains("x86") || lower.contains("mips")) {
                        analysis.type = "abi";
                    } else if (lower.contains("dpi") || lower.contains("hdpi") || lower.contains("mdpi")) {
                        analysis.type = "density";
                    } else if (lower.matches(".*[a-z]{2}$") || (lower.contains("_") && lower.length() <= 6)) {
                        // اگر به زبان شبیه است (مثل en, en_US)
                        analysis.type = "language";
                    } else {
                        analysis.type = "config";
                    }
                }
            } else if (split.startsWith("split_") || split.startsWith("split-")) {
                // The split_ and split- prefixes give "feature" whatever the entries contain.
                analysis.type = "feature";
            } else if (split.startsWith("base.") || split.startsWith("base-")) {
                analysis.type = "base";
            } else if (!analysis.abis.isEmpty()) {
                // Names without a known prefix are typed by their contents alone, in the same ABI,
                // density, language order.
                analysis.type = "abi";
            } else if (analysis.density > 0) {
                analysis.type = "density";
            } else if (analysis.language != null) {
                analysis.type = "language";
            } else {
                analysis.type = "unknown";
            }
        }

        return analysis;
    }

    /**
     * Starts out compatible and becomes incompatible only when the archive cannot be read, its
     * signatures differ from an installed package of the same name, or an exception occurs.
     * Version codes are recorded but never compared.
     */
    public CompatResult checkCompatibility(File apkFile) {
        PackageManager pm = packageManager;
        CompatResult result = new CompatResult();
        result.compatible = true;
        result.installedVersion = 0;
        result.newVersion = 0;
        result.message = null;
        try {
            // GET_SIGNATURES fills the signatures array that signaturesMatch compares.
            PackageInfo apkInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (apkInfo == null) {
                result.compatible = false;
                result.message = "فایل APK قابل خواندن نیست";
                return result;
            }
            // From API 28 the long version code, which includes the major part, is read; older
            // releases only offer the int versionCode.
            if (Build.VERSION.SDK_INT >= 28) {
                result.newVersion = apkInfo.getLongVersionCode();
            } else {
                result.newVersion = apkInfo.versionCode;
            }
            try {
                // A package that is not installed throws NameNotFoundException, which is caught
                // below as a fresh install that stays compatible with installedVersion 0.
                PackageInfo installedPkg = pm.getPackageInfo(apkInfo.packageName, PackageManager.GET_SIGNATURES);
                if (Build.VERSION.SDK_INT >= 28) {
                    result.installedVersion = installedPkg.getLongVersionCode();
                } else {
                    result.installedVersion = installedPkg.versionCode;
                }
                Log.d("SignatureChecker", "App is installed: " + apkInfo.packageName + " existing=" + result.installedVersion + " new=" + result.newVersion);
                Signature[] installedSigs = installedPkg.signatures;
                Signature[] newSigs = apkInfo.signatures;
                if (!signaturesMatch(installedSigs, newSigs)) {
                    result.compatible = false;
                    result.message = "امضای فایل با نسخه نصب شده متفاوت است\nابتدا نسخه قبلی را حذف کنید";
                    Log.w("SignatureChecker", "Signature mismatch for " + apkInfo.packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("SignatureChecker", "Fresh install: " + apkInfo.packageName);
            }
        } catch (Exception e2) {
            Log.e("SignatureChecker", "Error checking compatibility", e2);
            result.compatible = false;
            result.message = "خطا در بررسی سازگاری: " + e2.getMessage();
        }
        return result;
    }

    /**
     * Two nulls count as a match and one null as a mismatch. Otherwise the counts must agree and
     * each list of SHA-256 hex strings must contain the other, so order is ignored: [A, B] matches
     * [B, A]. Duplicates are not counted, so [A, A, B] also matches [A, B, B].
     */
    public static boolean signaturesMatch(Signature[] installed, Signature[] newSigs) {
        if (installed == null || newSigs == null) return installed == null && newSigs == null;
        if (installed.length != newSigs.length) return false;
        ArrayList<String> instHashes = new ArrayList<>();
        ArrayList<String> newHashes = new ArrayList<>();
        for (Signature signature : installed) instHashes.add(hashSignature(signature));
        for (Signature signature : newSigs) newHashes.add(hashSignature(signature));
        return instHashes.size() == newHashes.size() && instHashes.containsAll(newHashes) && newHashes.containsAll(instHashes);
    }

    /**
     * Returns 64 lowercase hex characters of the SHA-256 of the certificate bytes; %02x prints a
     * byte as unsigned, so -1 becomes "ff". If hashing fails, the decimal Signature.hashCode
     * string is returned instead.
     */
    public static String hashSignature(Signature s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(s.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(s.hashCode());
        }
    }
}
