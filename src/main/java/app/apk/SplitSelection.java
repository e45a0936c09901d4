/*
 * From selectSplits, failure is null on success with the base first in apks, and set with an empty
 * list otherwise.
 */
package app.apk;

import java.util.ArrayList;

/**
 * The result of a split selection: the APKs to install (base first), the package name, and the
 * reason when nothing fits.
 */
public final class SplitSelection {
    public final ArrayList<ApkAnalysis> apks;
    public final String packageName;
    public final String failure;

    public SplitSelection(ArrayList<ApkAnalysis> apks, String packageName, String failure) {
        this.apks = apks;
        this.packageName = packageName;
        this.failure = failure;
    }
}
