/*
 * Plain holder filled by the compatibility check; message explains a false compatible.
 */
package app.apk;

/**
 * PackageChecker.checkCompatibility's answer: whether the APK may replace the installed copy, the
 * two version codes (0 when unknown) and the reason when it may not.
 */
public final class CompatResult {
    public boolean compatible;
    public long installedVersion;
    public long newVersion;
    public String message;
}
