/*
 * One APK's facts, filled per file and read by SplitSelector to decide what to install on this
 * device.
 */
package app.apk;

import java.io.File;
import java.util.ArrayList;

/**
 * What PackageChecker.analyzeApk reads from one APK. type is base, feature, abi, density,
 * language, config or unknown; density is in dpi, 0 when the APK has no density resources.
 */
public final class ApkAnalysis {
    public String splitName;
    /**
     * SplitSelector treats the first APK with this flag set as the base.
     */
    public boolean isBase;
    public File file;
    public String packageName;
    public int minSdk;
    public ArrayList<String> abis;
    public int density;
    public String language;
    public String type;
    public long size;

    /**
     * Only the file's name is printed, and a missing file shows as null instead of failing.
     */
    @Override
    public String toString() {
        return "ApkAnalysis{file=" + (file != null ? file.getName() : null) + ", package=" + packageName
                + ", split=" + splitName + ", type=" + type + ", minSdk=" + minSdk + ", abis=" + abis
                + ", density=" + density + ", language=" + language + ", size=" + size + "}";
    }
}
