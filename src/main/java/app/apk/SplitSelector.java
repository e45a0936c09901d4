/*
 * Builds the install list for a split package: it finds the base and the package name, chooses one
 * ABI split and one density split, then walks the list again adding the base, those two splits,
 * language splits for the device language and every other non-base split. The static helpers fall
 * back to the split name when the analysis lacks ABI, density or language data.
 */
package app.apk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chooses which APKs of a split package to install on this device: the base, feature and other
 * config splits, the split of the device's best supported ABI, the nearest density split and the
 * split of the device's language.
 */
public final class SplitSelector {
    public final DeviceCompat deviceCompat;

    public SplitSelector(DeviceCompat deviceCompat) {
        this.deviceCompat = deviceCompat;
    }

    /**
     * The chosen list has the base first, then the other splits in their given order; the reason
     * is set when the list is empty.
     */
    public SplitSelection selectSplits(List<ApkAnalysis> apks) {
        ArrayList<ApkAnalysis> selected = new ArrayList<>();
        // The first APK without a split name is the base; further ones are left out, because a
        // session takes one base.
        ApkAnalysis base = null;
        // The base is the first non-null APK with isBase set, whatever its split name.
        for (ApkAnalysis apk : apks) {
            if (apk != null && apk.isBase) {
                base = apk;
                break;
            }
        }
        // The base names the package; without one, the first APK that names it.
        String packageName = base != null ? base.packageName : null;
        // If the base names no package, the first APK with a package name supplies it.
        for (ApkAnalysis apk : apks) {
            if (packageName != null) {
                break;
            }
            if (apk != null) {
                packageName = apk.packageName;
            }
        }
        // Failure keeps the list empty but still reports any package name found.
        if (base == null) {
            return new SplitSelection(selected, packageName, "فایل APK اصلی (base) پیدا نشد");
        }

        // The ABI split of the best device ABI that any split offers; the others are left out.
        ApkAnalysis abiSplit = null;
        boolean hasAbiSplits = false;
        for (ApkAnalysis apk : apks) {
            if (apk != null && apk != base && "abi".equals(apk.type)) {
                hasAbiSplits = true;
            }
        }
        // Device ABIs are tried best first and the first hit is kept: with arm64-v8a listed before
        // armeabi-v7a, config.arm64_v8a wins over config.armeabi_v7a.
        for (String abi : DeviceCompat.supportedAbis()) {
            for (ApkAnalysis apk : apks) {
                if (abiSplit == null && apk != null && apk != base && "abi".equals(apk.type) && matchesAbi(apk, abi)) {
                    abiSplit = apk;
                }
            }
        }
        // A package with no ABI splits passes here with abiSplit null.
        if (hasAbiSplits && abiSplit == null) {
            return new SplitSelection(selected, packageName, "هیچ Split سازگار با معماری دستگاه (" + String.join(", ", DeviceCompat.supportedAbis()) + ") پیدا نشد");
        }

        // The density split nearest to the screen's density; on a tie the higher one wins.
        int deviceDpi = deviceCompat.context.getResources().getDisplayMetrics().densityDpi;
        ApkAnalysis densitySplit = null;
        int bestDistance = Integer.MAX_VALUE;
        int bestDpi = 0;
        for (ApkAnalysis apk : apks) {
            if (apk != null && apk != base && "density".equals(apk.type)) {
                int dpi = densityOf(apk);
                int distance = Math.abs(dpi - deviceDpi);
                // Example: at 420 dpi, xxhdpi (480, distance 60) beats xhdpi (320, distance 100);
                // at 400 dpi both are 80 away and 480 wins.
                if (distance < bestDistance || (distance == bestDistance && dpi > bestDpi)) {
                    densitySplit = apk;
                    bestDistance = distance;
                    bestDpi = dpi;
                }
            }
        }

        // Matching compares language codes only, so a device in en_GB takes config.en.
        String deviceLanguage = Locale.getDefault().getLanguage();
        // The base goes in first; the remaining APKs keep their input order.
        selected.add(base);
        for (ApkAnalysis apk : apks) {
            if (apk == null || apk == base) {
                continue;
            }
            // Base-flagged APKs other than the chosen base reach no adding branch unless typed
            // abi, density or language, so they are dropped.
            if ("abi".equals(apk.type)) {
                if (apk == abiSplit) {
                    selected.add(apk);
                }
            } else if ("density".equals(apk.type)) {
                if (apk == densitySplit) {
                    selected.add(apk);
                }
            } else if ("language".equals(apk.type)) {
                if (deviceLanguage.equalsIgnoreCase(languageOf(apk))) {
                    selected.add(apk);
                }
            } else if (!apk.isBase) {
                // Feature, config and unqualified splits are always installed.
                selected.add(apk);
            }
        }
        return new SplitSelection(selected, packageName, null);
    }

    /** A split matches an ABI by its native libraries or, when it has none, by its name. */
    public static boolean matchesAbi(ApkAnalysis apk, String abi) {
        // Library ABIs must match exactly; the name fallback lowercases and turns underscores into
        // hyphens, so config.ARM64_V8A matches arm64-v8a.
        if (apk.abis != null && !apk.abis.isEmpty()) {
            return apk.abis.contains(abi);
        }
        String name = apk.splitName != null ? apk.splitName.toLowerCase(Locale.ROOT).replace('_', '-') : "";
        return name.endsWith("." + abi) || name.endsWith("-" + abi);
    }

    /** The split's density in dpi, read from its resources or else from its name's qualifier. */
    public static int densityOf(ApkAnalysis apk) {
        if (apk.density > 0) {
            return apk.density;
        }
        String name = apk.splitName != null ? apk.splitName.toLowerCase(Locale.ROOT) : "";
        String[] qualifiers = {"xxxhdpi", "xxhdpi", "xhdpi", "tvdpi", "hdpi", "mdpi", "ldpi"};
        int[] dpis = {640, 480, 320, 213, 240, 160, 120};
        // Longer qualifiers come first because the shorter ones are their suffixes: config.xxhdpi
        // also ends with xhdpi and hdpi. No match gives 0.
        for (int i = 0; i < qualifiers.length; i++) {
            if (name.endsWith(qualifiers[i])) {
                return dpis[i];
            }
        }
        return 0;
    }

    /** The split's language code, from its resources or else from the last part of its name. */
    public static String languageOf(ApkAnalysis apk) {
        // From the name, a config. or config_ prefix is cut off and the text after the last dot is
        // kept, so config.fr gives fr and an empty name gives an empty code.
        String language = apk.language;
        if (language == null) {
            String name = apk.splitName != null ? apk.splitName : "";
            if (name.startsWith("config.") || name.startsWith("config_")) {
                name = name.substring(7);
            }
            language = name.substring(name.lastIndexOf('.') + 1);
        }
        // "en-US", "en_US" and "en" all give "en".
        return language.split("[-_]")[0];
    }
}
